/*
 * Matches only type code 3 with an equal float under ==, so NaN never matches while 0.0f matches
 * -0.0f.
 */
package com.anythink.core.common.matcher;

/**
 * Float value holder with equality-based matching.
 */
public final class FloatValue extends Value {
    float value;

    public FloatValue(int key, float value) {
        this.key   = key;
        this.value = value;
    }

    @Override
    public final boolean matches(Value other) {
        if (other.getType() != 3) {
            return false;
        }
        return ((FloatValue) other).value == value;
    }

    @Override
    public final byte getType() {
        return 3;
    }
}
