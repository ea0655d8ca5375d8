/*
 * Matches another Value only when its type code is 1 and its boolean is equal; key plays no part
 * in matching.
 */
package com.anythink.core.common.matcher;

/**
 * Boolean value holder with equality-based matching.
 */
public final class BooleanValue extends Value {
    boolean value;

    public BooleanValue(int key, boolean value) {
        this.key   = key;
        this.value = value;
    }

    @Override
    public final boolean matches(Value other) {
        // The type code guards the cast below.
        if (other.getType() != 1) {
            return false;
        }
        return ((BooleanValue) other).value == value;
    }

    @Override
    public final byte getType() {
        return 1;
    }
}
