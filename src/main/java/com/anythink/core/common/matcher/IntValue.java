/*
 * Matches another Value only when its type code is 2 and its int is equal; key is not compared.
 */
package com.anythink.core.common.matcher;

/**
 * Integer value holder with equality-based matching.
 */
public final class IntValue extends Value {
    int value;

    public IntValue(int key, int value) {
        this.key   = key;
        this.value = value;
    }

    @Override
    public final boolean matches(Value other) {
        if (other.getType() != 2) {
            return false;
        }
        return ((IntValue) other).value == value;
    }

    @Override
    public final byte getType() {
        return 2;
    }
}
