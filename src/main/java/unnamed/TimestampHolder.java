package unnamed;

/**
 * StateHolder subclass adding one mutable timestamp; nothing here sets it.
 */
public final class TimestampHolder extends StateHolder {
    public long timestamp;
}
