/*
 * Matches another Value only when its type code is 4 and its long is equal; key is not compared.
 */
package com.anythink.core.common.matcher;

/**
 * Long integer value holder with equality-based matching.
 */
public final class LongValue extends Value {
    long value;

    public LongValue(int key, long value) {
        this.key   = key;
        this.value = value;
    }

    @Override
    public final boolean matches(Value other) {
        if (other.getType() != 4) {
            return false;
        }
        return ((LongValue) other).value == value;
    }

    @Override
    public final byte getType() {
        return 4;
    }
}
