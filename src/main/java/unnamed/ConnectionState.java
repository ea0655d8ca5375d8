/*
 * Each constant pairs the Java state with the string sent to Dart. Reordering the constants
 * changes their ordinals.
 */
package unnamed;

/**
 * The tunnel service's state. The order is relied on (ordinals 0-3); value is the lowercase name
 * sent to Dart.
 */
public enum ConnectionState {
    STOPPED("stopped"),
    STARTING("starting"),
    RUNNING("running"),
    STOPPING("stopping");

    public final String value;

    ConnectionState(String value) {
        this.value = value;
    }
}
