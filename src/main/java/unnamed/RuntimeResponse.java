/*
 * Carries a map from the runtime's reply that has already passed the size check, so it can be sent
 * on as it is.
 */
package unnamed;

import java.util.Map;

/**
 * A reply built from the runtime's JSON answer. parseIpcJson has already checked its size, so
 * ReplyOnceResult sends value without checking it again.
 */
public final class RuntimeResponse {
    public final Map value;

    public RuntimeResponse(Map value) {
        this.value = value;
    }
}
