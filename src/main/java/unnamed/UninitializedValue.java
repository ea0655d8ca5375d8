/*
 * A singleton with a private constructor, used as an identity marker and compared with INSTANCE by
 * reference.
 */
package unnamed;

/**
 * Marker that SynchronizedLazy holds until its value is computed (a value can never be this).
 */
public final class UninitializedValue {
    public static final UninitializedValue INSTANCE = new UninitializedValue();

    private UninitializedValue() {
    }
}
