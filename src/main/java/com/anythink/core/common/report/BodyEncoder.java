/*
 * Serializes a ReportBody into an in-memory buffer and signs it with an MD5 hex digest taken over
 * an optional prefix string and then the body bytes. It appends that signature through the body's
 * own writeSign, and can gzip the result. md5Hex sends the buffer through a DigestOutputStream
 * into a stream that discards its output, so only the digest sees the bytes.
 */
package com.anythink.core.common.report;

import com.anythink.core.common.report.body.proto.ProtoConstants;
import com.anythink.core.common.report.body.proto.ProtoWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.zip.GZIPOutputStream;

public final class BodyEncoder {
    /**
     * The digest covers the bytes of extSign first, when it is not null, and then every byte in
     * encoded. The result is lowercase hex with two characters per byte, so 32 characters for MD5.
     * Any failure is rethrown as an IOException.
     */
    private static String md5Hex(String extSign, ByteArrayOutputStream encoded) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            if (null != extSign) {
                digest.update(extSign.getBytes(ProtoConstants.CHARSET));
            }

            encoded.writeTo(new DigestOutputStream(nullStream, digest));
            byte[] md5Bytes = digest.digest();

            StringBuilder builder = new StringBuilder(md5Bytes.length << 1);
            for (byte md5Byte : md5Bytes) {
                int intVal = md5Byte & 0xff;
                // Without padding, single-digit values would lose a character: byte 0x0a masks to
                // 10, and toHexString gives "a", so a '0' is added to make "0a". A negative byte
                // such as 0xF3 masks to 243 and gives "f3".
                if (intVal < 0x10) {
                    builder.append('0');
                }
                builder.append(Integer.toHexString(intVal));
            }
            return builder.toString();
        } catch (Throwable throwable) {
            throw new IOException("md5 sign error", throwable);
        }
    }

    private static final OutputStream nullStream = new OutputStream() {
        @Override
        public void write(byte[] b, int off, int len) {
            // ignore
        }

        @Override
        public void write(int oneByte) {
            // ignore
        }
    };

    /**
     * Returns null when the body writes nothing. The signature is computed before writeSign
     * appends to the same buffer, so the signature field is never part of its own hash. Swapping
     * these two steps would change the digest.
     */
    public static byte[] encode(String extSign, ReportBody body, boolean needGzip) throws IOException {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        body.writeTo(new ProtoWriter(encoded));

        if (0 == encoded.size()) {
            return null;
        }

        String md5Hex = md5Hex(extSign, encoded);
        body.writeSign(new ProtoWriter(encoded), md5Hex);

        return needGzip ? gzip(encoded) : encoded.toByteArray();
    }

    private static byte[] gzip(ByteArrayOutputStream original) throws IOException {
        if (0 == original.size()) {
            return null;
        }

        ByteArrayOutputStream gzipStream = new ByteArrayOutputStream();

        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(gzipStream);
            original.writeTo(gzip);
            // finish() writes the gzip trailer before the bytes are taken. Without it the output
            // could be truncated. The close in finally swallows its own errors, so only a failure
            // from writing or finishing reaches the caller.
            gzip.finish();
            return gzipStream.toByteArray();
        } finally {
            // close gzip stream
            if (null != gzip) {
                try {
                    gzip.close();
                } catch (Throwable throwable) {
                    /* ignore */
                }
            }
        }
    }

    private BodyEncoder() {
    }
}
