/*
 * Matches another Value only when its type code is 5 and the doubles compare equal with ==, so NaN
 * never matches while 0.0 matches -0.0.
 */
package com.anythink.core.common.matcher;

/**
 * Double value holder with equality-based matching.
 */
public final class DoubleValue extends Value {
    double value;

    public DoubleValue(int key, double value) {
        this.key   = key;
        this.value = value;
    }

    @Override
    public final boolean matches(Value other) {
        if (other.getType() != 5) {
            return false;
        }
        return ((DoubleValue) other).value == value;
    }

    @Override
    public final byte getType() {
        return 5;
    }
}
