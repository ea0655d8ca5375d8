/*
 * Base for values that carry an arbitrary object plus group, extra and strict fields; the
 * constructor also fills key inherited from Value.
 */
package com.anythink.core.common.matcher;

public abstract class TypedValue extends Value {
    int group;
    Object objectValue;
    int extra;
    boolean strict;

    public TypedValue(int group, int key, Object objectValue, int extra, boolean strict) {
        this.group = group;
        this.key     = key;
        this.objectValue   = objectValue;
        this.extra = extra;
        this.strict = strict;
    }
}
