/*
 * Holds static helpers for building a sorted app catalog, reading size-capped strict UTF-8 text,
 * and checking the release build's signing certificate. Failures go through
 * Preconditions.throwIllegalStateMessage or are rethrown unchecked through a generic cast, so
 * checked exceptions such as InterruptedException or NoSuchAlgorithmException escape without being
 * declared.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntRange;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * Static helpers shared across the app
 */
public abstract class CoreUtilsKt {
    public static boolean debugFlag = false;

    /**
     * Checks for cancellation once at entry. It then maps the source lazily through
     * UniqueValueMapper, sorts the results, and maps each sorted entry through CatalogEntryMapper.
     * toList forces the whole pipeline, so filtering, sorting and icon loading all happen during
     * this call.
     */
    public static final List queryAppCatalog(String ownPackage, Sequence source, Function1 packageNameProvider, Function1 filter, Function1 labelProvider, Function1 iconProvider) {
        checkCancelled();
        // Handed to UniqueValueMapper and lives only for this one query.
        HashSet seen = new HashSet();
        // A mutable box, so the single counter is shared by CatalogEntryMapper across every entry
        // it maps.
        Ref.IntRef iconBudget = new Ref.IntRef();
        // Starts at 3145728 (3 × 1024 × 1024), the byte budget for all icons together
        iconBudget.element = 3145728;
        Sequence packageSequence = SequencesKt.mapNotNull(source, new UniqueValueMapper(packageNameProvider, filter, ownPackage, seen, labelProvider));
        Function1[] sortKeys = {new Function1() {
            public Object invoke(Object entry) { return ((AppCatalogEntry) entry).lowerName; }
        }, new Function1() {
            public Object invoke(Object entry) { return ((AppCatalogEntry) entry).lowerPackageName; }
        }};
        // compareBy applies the keys in order, so ties on lowerName fall back to lowerPackageName.
        // For example, two apps both named "mail" are ordered by their package names.
        Comparator byNameThenPackage = ComparisonsKt.compareBy(sortKeys);
        Sequence sortedSequence = SequencesKt.sortedWith(packageSequence, byNameThenPackage);
        CatalogEntryMapper entryMapper = new CatalogEntryMapper(iconBudget, iconProvider);
        return SequencesKt.toList(SequencesKt.map(sortedSequence, entryMapper));
    }

    /**
     * isInterrupted reads the flag without clearing it. The try/catch exists only to route the
     * checked InterruptedException through rethrow.
     */
    public static final void checkCancelled() {
        try {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("app catalog query cancelled");
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Collects the stream in chunks of up to 8192 bytes until end of stream and accepts at most
     * 3145728 bytes. The bytes are decoded with REPORT actions, so malformed or unmappable UTF-8
     * throws CharacterCodingException instead of being replaced.
     */
    public static final String readLimitedText(FileInputStream stream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(8192);
        byte[] chunk = new byte[8192];
        while (true) {
            // Asks for at most one byte past the limit so oversized input is detected
            int read = stream.read(chunk, 0, Math.min(8192, 3145729 - buffer.size()));
            if (read == -1) {
                break;
            }
            // Example: with 3145728 bytes already buffered, the request is 1 byte and the room
            // left is 0, so any byte read fails here. The request is never 0, so a read returning
            // 0 is also rejected.
            if (read <= 0 || read > 3145728 - buffer.size()) {
                Preconditions.throwIllegalStateMessage("Invalid settings size");
                return null;
            }
            buffer.write(chunk, 0, read);
        }
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
        CodingErrorAction action = CodingErrorAction.REPORT;
        return decoder.onMalformedInput(action).onUnmappableCharacter(action)
                .decode(ByteBuffer.wrap(buffer.toByteArray())).toString();
    }

    /**
     * Accepts 2 through 36 inclusive, the range Integer.parseInt supports. A radix of 1 or 37
     * throws IllegalArgumentException with the value and the range in the message.
     */
    public static void checkRadix(int radix) {
        if (2 > radix || radix >= 37) {
            throw new IllegalArgumentException(CommonUtils.newBuilderWithIntAndTail("radix ", radix, " was not in valid range ").append(new IntRange(2, 36)).toString());
        }
    }

    /**
     * Fails through Preconditions.throwIllegalStateMessage unless the app is not debuggable, has exactly
     * one signer, and that signer's SHA-256 digest matches the hex constant
     */
    public static void verifyReleaseSigner(Context context) {
        try {
            Signature[] signatures;
            // Bit 2 is ApplicationInfo.FLAG_DEBUGGABLE.
            if ((context.getApplicationInfo().flags & 2) != 0) {
                Preconditions.throwIllegalStateMessage("release application must not be debuggable");
                return;
            }
            // From API 28, flag 134217728 (GET_SIGNING_CERTIFICATES) returns SigningInfo, whose
            // getApkContentsSigners gives the current signers. Older releases use 64
            // (GET_SIGNATURES) and the legacy signatures array. A null SigningInfo leaves
            // signatures null, and the check below rejects that.
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 134217728);
                SigningInfo signingInfo = packageInfo.signingInfo;
                signatures = signingInfo != null ? signingInfo.getApkContentsSigners() : null;
            } else {
                PackageInfo packageInfo2 = context.getPackageManager().getPackageInfo(context.getPackageName(), 64);
                signatures = packageInfo2.signatures;
            }
            if (signatures == null || signatures.length != 1) {
                Preconditions.throwIllegalStateMessage("invalid application signer");
                return;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] certificateBytes = digest.digest(signatures[0].toByteArray());
            // Expected certificate digest, split into two-character hex pairs
            ArrayList bytes = new ArrayList(32);
            int next;
            // The 64-character constant yields 32 pairs, the same length as a SHA-256 digest.
            // Clamping next to 64 keeps each slice end inside the string.
            for (int offset = 0; offset >= 0 && offset < 64; offset = next) {
                next = offset + 2;
                CharSequence subSequence = "3702369f26e3b04b9afd429e9a49306f4d5e68edc27f54cd5bd6c35224164396".subSequence(offset, (next >= 0 && next <= 64) ? next : 64);
                bytes.add(subSequence.toString());
            }
            ArrayList allSignatures = new ArrayList(CollectionsKt.collectionSizeOrDefault(bytes, 10));
            int size = bytes.size();
            int position = 0;
            while (position < size) {
                String pair = (String) bytes.get(position);
                position++;
                int i = 16;
                checkRadix(i);
                // Each pair parses to 0..255, and the byte cast wraps values above 127 to
                // negatives. For example, "ff" becomes -1, which matches the signed bytes that
                // digest returns.
                Byte valueOf = Byte.valueOf((byte) Integer.parseInt(pair, i));
                allSignatures.add(valueOf);
            }
            byte[] expected = new byte[allSignatures.size()];
            int count = allSignatures.size();
            int index = 0;
            while (index < count) {
                expected[index] = ((Number) allSignatures.get(index)).byteValue();
                index++;
            }
            // isEqual requires the same length and every byte equal. A match returns without
            // error; a mismatch falls through to throwIllegalStateMessage.
            if (MessageDigest.isEqual(certificateBytes, expected)) {
                return;
            }
            Preconditions.throwIllegalStateMessage("unrecognized application signer");
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
