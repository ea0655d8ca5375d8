/*
 * Shared single instance marking a successful result that carries no value, as after the bridge
 * stops.
 */
package unnamed;

import java.io.Serializable;

public final class UnitValue implements Serializable {

    public static final UnitValue INSTANCE = new UnitValue();
}
