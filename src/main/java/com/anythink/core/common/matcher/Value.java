package com.anythink.core.common.matcher;

/**
 * A generic matchable piece of data associated with an integer key.
 * Concrete subclasses implement type-specific matching logic.
 */
public abstract class Value {
    int key;

    /**
     * Subclasses compare values only; key is never part of a match.
     */
    public abstract boolean matches(Value other);

    /**
     * Each subclass returns a distinct code, which matches checks before casting.
     */
    public abstract byte getType();
}
