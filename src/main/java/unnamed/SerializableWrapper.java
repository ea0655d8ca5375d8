/*
 * Makes CutoutSupport Serializable without adding any members.
 */
package unnamed;

import java.io.Serializable;

public final class SerializableWrapper extends CutoutSupport implements Serializable {
}
