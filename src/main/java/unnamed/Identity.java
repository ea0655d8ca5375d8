package unnamed;

/**
 * Marker that SynchronizedLazy holds until its value is computed (a value can never be this).
 */
public final class Identity {
    public static final Identity UNINITIALIZED = new Identity();

    private Identity() {
    }
}
