/*
 * String-backed TypedValue that matches only another type-6 value with the same strict flag and an
 * equal string.
 */
package com.anythink.core.common.matcher;

import java.util.Objects;

public final class StringValue extends TypedValue {

    public StringValue(int group, int key, String objectValue, int extra, boolean strict) {
        super(group, key, objectValue, extra, strict);
    }

    @Override
    public final boolean matches(Value other) {
        // Type must match
        if (other.getType() != 6) {
            return false;
        }

        final StringValue otherStr = (StringValue) other;

        // If comparison strictness differs, can't be equal
        if (otherStr.strict != this.strict) {
            return false;
        }

        // Value equality check
        return Objects.equals(otherStr.objectValue, this.objectValue);
    }

    @Override
    public final byte getType() {
        return (byte) 6;
    }
}
