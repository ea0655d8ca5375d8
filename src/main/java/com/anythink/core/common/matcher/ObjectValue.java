package com.anythink.core.common.matcher;

import java.util.Objects;

public final class ObjectValue extends TypedValue {

    /**
     * encoder plays no part in matching.
     */
    com.anythink.core.common.storage.matcher.api.ValueEncoder encoder;

    public ObjectValue(int group, int key, Object objectValue, int extra, boolean strict) {
        super(group, key, objectValue, extra, strict);
    }

    /**
     * Ignores strict, group and extra, unlike StringValue. Two null objectValues match.
     */
    @Override
    public final boolean matches(Value other) {
        // Must be the same type for a valid comparison
        if (other.getType() != 8) {
            return false;
        }

        // Narrow to ObjectValue to access its objectValue
        ObjectValue otherObj = (ObjectValue) other;

        // The actual value equality comparison
        return Objects.equals(otherObj.objectValue, this.objectValue);
    }

    @Override
    public final byte getType() {
        return (byte) 8;
    }
}
