package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function1;

/**
 * Static helpers shared across the app. The four marker objects below are built with mode 2 and
 * differ only by name
 */
public abstract class CoreUtilsKt {
    public static boolean debugFlag = false;
    public static final ConfigProvider resumeToken = new ConfigProvider("RESUME_TOKEN", (byte) 2);
    public static final ConfigProvider removedTask = new ConfigProvider("REMOVED_TASK", (byte) 2);
    public static final ConfigProvider closedEmpty = new ConfigProvider("CLOSED_EMPTY", (byte) 2);
    public static final ConfigProvider nullToken = new ConfigProvider("NULL", (byte) 2);

    /**
     * Attaches e as a suppressed exception of receiver. Returns early when both are the same
     * object, because Throwable.addSuppressed rejects self-suppression with
     * IllegalArgumentException
     */
    public static void addSuppressedSafely(Throwable receiver, Throwable e) {
        try {
            if (receiver == e) {
                return;
            }
            // Throwable.addSuppressed is missing on Android below SDK 19, so it is called
            // reflectively there. When the lookup found no method, nothing is recorded
            Integer num = VersionInfo.sdkInt;
            if (num != null && num.intValue() < 19) {
                Method method = SuppressedMethods.addSuppressed;
                if (method != null) {
                    method.invoke(receiver, e);
                    return;
                }
                return;
            }
            receiver.addSuppressed(e);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Checks for interruption before doing any work. The seen set is handed to UniqueValueMapper
     * and lasts for this one query only
     */
    public static final List queryAppCatalog(String query, TransformedSequence source, TransformConfig packageNameProvider, TransformConfig versionCodeProvider, CancelAction shouldCancel, CancelAction limits, BridgeFunction recordCallback) {
        checkCancelled();
        HashSet seen = new HashSet();
        IntHolder emitted = new IntHolder();
        // Starts at 3145728 (3 × 1024 × 1024), the same figure readLimitedText uses as its byte
        // cap
        emitted.value = 3145728;
        FilterSequence packageSequence = qc.q(source, new UniqueValueMapper(packageNameProvider, versionCodeProvider, query, seen, shouldCancel));
        Function1[] function1Arr = {new TransformConfig((byte) 4), new TransformConfig((byte) 5)};
        FunctionChain transform = new FunctionChain(function1Arr);
        FileTree flatMapSequence = new FileTree(packageSequence, transform, (byte) 2);
        CatalogSource sourceSequence = new CatalogSource(emitted, recordCallback, limits);
        return qc.s(new CatalogSequence(flatMapSequence, sourceSequence));
    }

    /**
     * Throws an undeclared InterruptedException when the interrupt flag is set. isInterrupted does
     * not clear the flag, so it stays set for later checks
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
     * Accepts radix 2 through 36 inclusive, the range Character.digit supports. Anything else
     * throws IllegalArgumentException
     */
    public static void checkRadix(int radix) {
        if (2 > radix || radix >= 37) {
            throw new IllegalArgumentException(StringBuilderUtils.startBuilder("radix ", radix, " was not in valid range ").append(new p7(2, 36, 1)).toString());
        }
    }

    /**
     * Uses a plain plus when neither context has an element matched by ANY_FLAG. Otherwise
     * original is refolded from j5.a with the copy operation, and context is folded with
     * MERGE_ELEMENTS only when it has such an element itself
     */
    public static final v3 mergeContexts(v3 original, v3 context, boolean foldCopies) {
        Boolean initial = Boolean.FALSE;
        FoldOperation anyFlag = FoldOperation.ANY_FLAG;
        boolean hasElement = (Boolean) original.fold(initial, anyFlag);
        boolean addFromContext = (Boolean) context.fold(initial, anyFlag);
        if (!hasElement && !addFromContext) {
            return original.plus(context);
        }
        FoldOperation copyOperation = new FoldOperation(2, (byte) 5);
        j5 emptyContext = j5.a;
        return ((v3) original.fold(emptyContext, copyOperation)).plus((v3) (addFromContext ? context.fold(emptyContext, FoldOperation.MERGE_ELEMENTS) : context));
    }

    /**
     * Default-argument bridge. Each set bit in i3 replaces one argument: bit 1 sets handlerWrapper
     * to j5.a, bit 2 sets i to -3, bit 4 sets i2 to 1. With i3 = 6 the wrapper is kept and both
     * ints take their defaults
     */
    public static ResultHandler buildChannelWithDefaults(ChannelFactory obj, HandlerWrapper handlerWrapper, int i, int i2, int i3) {
        if ((i3 & 1) != 0) {
            handlerWrapper = j5.a;
        }
        if ((i3 & 2) != 0) {
            i = -3;
        }
        if ((i3 & 4) != 0) {
            i2 = 1;
        }
        return obj.create(handlerWrapper, i, i2);
    }

    /**
     * Maps a primitive class to its wrapper (int to Integer, void to Void). Non-primitive classes
     * are returned unchanged
     */
    public static final Class boxedJavaClass(KClassHolder classHolder) {
        Class clazz = ((c2) classHolder).a();
        if (clazz.isPrimitive()) {
            switch (clazz.getName()) {
                case "double":
                    return Double.class;
                case "int":
                    return Integer.class;
                case "byte":
                    return Byte.class;
                case "char":
                    return Character.class;
                case "long":
                    return Long.class;
                case "void":
                    return Void.class;
                case "boolean":
                    return Boolean.class;
                case "float":
                    return Float.class;
                case "short":
                    return Short.class;
                default:
                    break;
            }
        }
        return clazz;
    }

    /**
     * Keeps the iteration order of first, then appends elements new in second. A duplicate keeps
     * its first position. Capacity comes from the combined size
     */
    public static LinkedHashSet union(Set first, Set second) {
        int capacity = MapUtils.mapCapacity(first.size() + second.size());
        LinkedHashSet result = new LinkedHashSet(capacity);
        result.addAll(first);
        CollectionHelpers.addAll(second, result);
        return result;
    }

    /**
     * Fails once the stream holds more than 3145728 bytes, then decodes the whole buffer in one
     * step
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
            // A zero-byte read is also rejected. With 3145720 bytes buffered, the request is
            // min(8192, 9) = 9, and reading 9 bytes exceeds the 8 still allowed
            if (read <= 0 || read > 3145728 - buffer.size()) {
                ErrorReporter.raise("Invalid settings size");
                return null;
            }
            buffer.write(chunk, 0, read);
        }
        // REPORT makes malformed or unmappable bytes throw CharacterCodingException instead of
        // being replaced
        CharsetDecoder decoder = TextEncoding.charset.newDecoder();
        CodingErrorAction action = CodingErrorAction.REPORT;
        return decoder.onMalformedInput(action).onUnmappableCharacter(action)
                .decode(ByteBuffer.wrap(buffer.toByteArray())).toString();
    }

    /**
     * Nulls slots in [fromIndex, toIndex). Does nothing when fromIndex >= toIndex
     */
    public static final void clearRange(int fromIndex, int toIndex, Object[] array) {
        for (; fromIndex < toIndex; fromIndex++) {
            array[fromIndex] = null;
        }
    }

    /**
     * No elements give EmptySets.EMPTY and one gives Collections.singleton, which is immutable.
     * More give a mutable LinkedHashSet that keeps insertion order and collapses duplicates
     */
    public static Set varargsToSet(Object... elements) {
        int size = elements.length;
        if (size != 0) {
            if (size != 1) {
                LinkedHashSet set = new LinkedHashSet(MapUtils.mapCapacity(elements.length));
                for (int i = 0; i < elements.length; i++) {
                    set.add(elements[i]);
                }
                return set;
            }
            return Collections.singleton(elements[0]);
        }
        return EmptySets.EMPTY;
    }

    /**
     * Only runs when the context has ThreadLocalKeys.KEY. The walk starts at the caller of
     * continuation, not at continuation itself. It stops at a RootFrame, a null caller, or the
     * first ThreadLocalCoroutine, which receives context and value. Returns null when no such
     * frame is found
     */
    public static final ThreadLocalCoroutine resumeCallerFrame(q3 continuation, v3 context, Object value) {
        ThreadLocalCoroutine current = null;
        if (continuation instanceof CallerFrame && context.get(ThreadLocalKeys.KEY) != null) {
            CallerFrame frame = (CallerFrame) continuation;
            while (!(frame instanceof RootFrame)) {
                frame = frame.getCallerFrame();
                if (frame == null) {
                    break;
                }
                if (frame instanceof ThreadLocalCoroutine) {
                    current = (ThreadLocalCoroutine) frame;
                    break;
                }
            }
            if (current != null) {
                current.saveThreadContext(context, value);
            }
            return current;
        }
        return current;
    }

    /**
     * Fails through Preconditions.throwIllegalState unless the app is not debuggable, has exactly
     * one signer, and that signer's SHA-256 digest matches the hex constant
     */
    public static void verifyReleaseSigner(Context context) {
        try {
            Signature[] signatures;
            // Bit 2 is ApplicationInfo.FLAG_DEBUGGABLE
            if ((context.getApplicationInfo().flags & 2) != 0) {
                Preconditions.throwIllegalState("release application must not be debuggable");
                return;
            }
            // On API 28 and later, 134217728 is GET_SIGNING_CERTIFICATES and the current APK
            // signers are read. Older releases use 64, GET_SIGNATURES
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 134217728);
                SigningInfo signingInfo = packageInfo.signingInfo;
                signatures = signingInfo != null ? signingInfo.getApkContentsSigners() : null;
            } else {
                PackageInfo packageInfo2 = context.getPackageManager().getPackageInfo(context.getPackageName(), 64);
                signatures = packageInfo2.signatures;
            }
            // Several signers are rejected just like none
            if (signatures == null || signatures.length != 1) {
                Preconditions.throwIllegalState("invalid application signer");
                return;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] certificateBytes = digest.digest(signatures[0].toByteArray());
            // Expected certificate digest, split into two-character hex pairs
            ArrayList bytes = new ArrayList(32);
            int next;
            // 64 hex characters give 32 pairs. At offset 62 the pair is characters 62 and 63, and
            // next = 64 ends the loop
            for (int offset = 0; offset >= 0 && offset < 64; offset = next) {
                next = offset + 2;
                CharSequence subSequence = "3702369f26e3b04b9afd429e9a49306f4d5e68edc27f54cd5bd6c35224164396".subSequence(offset, (next >= 0 && next <= 64) ? next : 64);
                bytes.add(subSequence.toString());
            }
            ArrayList allSignatures = new ArrayList(CollectionUtils.copyOf(bytes));
            int size = bytes.size();
            int position = 0;
            while (position < size) {
                String pair = (String) bytes.get(position);
                position++;
                int i = 16;
                checkRadix(i);
                // The narrowing cast wraps values above 0x7f, so "9f" = 159 becomes -97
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
            // MessageDigest.isEqual does not return early at the first differing byte
            if (MessageDigest.isEqual(certificateBytes, expected)) {
                return;
            }
            Preconditions.throwIllegalState("unrecognized application signer");
        } catch (Throwable thrown) {
            // Lookup failures such as NameNotFoundException also leave unchecked
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
