package com.anythink.core.common.matcher;

import java.util.Arrays;

/**
 * Strings match by equals and byte arrays by content. A String never matches a byte[].
 */
public final class BytesValue extends TypedValue {

    public BytesValue(int group, int key, Object objectValue, int extra, boolean strict) {
        super(group, key, objectValue, extra, strict);
    }

    @Override
    public final boolean matches(Value other) {
        // Type check first
        if (other.getType() != 7) {
            return false;
        }

        // Type code 7 is returned by BytesValue, so the cast holds after the check above.
        final BytesValue otherBytes = (BytesValue) other;

        // Reference equality (handles likely aliasing fast)
        if (objectValue == otherBytes.objectValue) {
            // This also makes two null values match.
            return true;
        }

        // Reject nulls (since not both null and not same reference)
        if (objectValue == null || otherBytes.objectValue == null) {
            return false;
        }

        // String comparison
        if (objectValue instanceof String) {
            return objectValue.equals(otherBytes.objectValue);
        }

        // Byte array comparison
        if (objectValue instanceof byte[] && otherBytes.objectValue instanceof byte[]) {
            return Arrays.equals((byte[]) objectValue, (byte[]) otherBytes.objectValue);
        }

        // Types are not comparable in expected ways
        return false;
    }

    @Override
    public final byte getType() {
        return (byte) 7;
    }
}
