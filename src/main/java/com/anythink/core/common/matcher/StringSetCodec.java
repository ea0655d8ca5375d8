package com.anythink.core.common.matcher;

import java.util.LinkedHashSet;
import java.util.Set;

import unnamed.CodedStream;
import unnamed.Logger;

/**
 * Encodes a string set as a sequence of varint length prefixes, each followed by the string's
 * bytes.
 */
public final class StringSetCodec implements com.anythink.core.common.storage.matcher.api.ValueEncoder {

    static final StringSetCodec INSTANCE = new StringSetCodec();

    private StringSetCodec() {
    }

    @Override
    public final byte[] encode(Object data) {
        // An argument that is not a Set throws ClassCastException here.
        return encodeSet((Set<String>) data);
    }

    @Override
    public final Object decode(byte[] bytes, int offset, int length) {
        return decodeSet(bytes, offset, length);
    }

    @Override
    public final String getTypeName() {
        return "StringSet";
    }

    private static byte[] encodeSet(Set<String> set) {
        // Empty input → empty byte array
        if (set.isEmpty()) {
            // An empty set encodes to zero bytes, which decode turns back into an empty set.
            return new byte[0];
        }

        final int count = set.size();
        final int[] sizes = new int[count];
        // Strings are cached in iteration order, so the write pass emits them in the same order as
        // their sizes.
        final String[] pool = new String[count];
        int index = 0;
        int total = 0;

        // First pass — compute required capacity and cache string objects
        for (String s : set) {
            if (s == null) {
                sizes[index] = -1;
                // null is written as length -1, whose unsigned varint form takes five bytes.
                total += 5;          // sentinel marker cost
                ++index;
            } else {
                final int bytes = CodedStream.utf8Length(s);
                sizes[index] = bytes;

                pool[index] = s;

                // Length prefix cost + payload
                final int prefixCost =
                        (bytes >> 7 == 0)
                            ? 1
                            : (bytes >> 14 == 0)
                                ? 2
                                : (bytes >> 21 == 0)
                                    ? 3
                                    : (bytes >> 28 == 0)
                                        ? 4
                                        : 5;

                // Each prefix byte carries 7 bits. For example, a 200-byte string needs 2 prefix
                // bytes, 202 bytes in total.
                total += bytes + prefixCost;
                ++index;
            }
        }

        // Allocate & write
        final CodedStream cs = new CodedStream(total);

        // The whole buffer is returned, so total must exactly equal the bytes written.
        for (int i = 0; i < count; ++i) {
            final int value = sizes[i];
            int offset;
            byte[] buf;             // declared here so it's stable during loop

            // Write varint-length prefix
            offset = cs.position;
            buf = cs.buffer;
            int v = value;

            // The unsigned shift lets -1 end after five bytes instead of looping on its sign bit.
            for (; (v & ~0x7F) != 0; ++offset) {
                buf[offset] = (byte) ((v & 0x7F) | 0x80);
                v >>>= 7;
                buf = cs.buffer; // keep buffer reference fresh (may be same)
            }

            buf[offset]    = (byte) v;
            cs.position = offset + 1;

            // Write string payload if exists
            if (value >= 0) {
                cs.writeString(pool[i]);     // Uses class's own encoding logic
            }
        }

        return cs.buffer;
    }

    private static Set<String> decodeSet(byte[] bytes, int offset, int length) {
        final Set<String> out = new LinkedHashSet<>();

        // Empty payload or invalid length → return empty collection
        if (length <= 0) {
            return out;
        }

        final CodedStream cs = new CodedStream(bytes, offset);
        // end is exclusive, so bytes from offset up to offset + length - 1 are read.
        final int end = offset + length;
        int cursor = cs.position;
        final byte[] buf = cs.buffer;
        int pos = cursor;

        // Scan varint-prefixed string slices
        while (pos < end) {
            int len = buf[pos++];

            // Extract multi-byte length if high bit is set
            if ((len >> 7) != 0) {
                len = (len & 0x7F) | (buf[pos++] << 7);

                if ((len >> 14) != 0) {
                    len = (len & 0x3FFF) | (buf[pos++] << 14);

                    if ((len >> 21) != 0) {
                        len = (len & 0x1FFFFF) | (buf[pos++] << 21);

                        if ((len >> 28) != 0) {
                            len = (len & 0xFFFFFFF) | (buf[pos++] << 28);
                        }
                    }
                }
            }

            // Pull string out of stream
            cs.position = pos;
            // LinkedHashSet keeps the encoded order, and a repeated string is kept once.
            out.add(cs.readString(len));
            pos = cs.position;
        }

        // If the last string runs past end, pos ends up beyond it and the whole set is rejected as
        // null.
        if (pos != end) {
            Logger.e("Invalid String set");
            return null;
        }

        return out;
    }
}
