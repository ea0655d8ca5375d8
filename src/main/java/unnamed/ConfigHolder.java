/*
 * Holds one SessionState, set once at construction, in a final field.
 */
package unnamed;

public final class ConfigHolder {
    public final SessionState config;

    public ConfigHolder(SessionState sessionState) {
        this.config = sessionState;
    }
}
