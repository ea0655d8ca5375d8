/*
 * Serializable subclass of ContinuationBase that adds no members of its own.
 */
package unnamed;

import java.io.Serializable;

public final class SerializableContinuation extends ContinuationBase implements Serializable {
}
