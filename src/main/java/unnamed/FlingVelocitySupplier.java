/*
 * Reads a fling velocity from a ViewConfiguration on every get(): mode 0 returns the scaled
 * maximum and any other mode the scaled minimum, in pixels per second, boxed as an Integer.
 */
package unnamed;

import android.view.ViewConfiguration;

import androidx.core.util.Supplier;

public final class FlingVelocitySupplier implements Supplier {

    public final byte mode;
    public final ViewConfiguration configuration;

    public FlingVelocitySupplier(ViewConfiguration configuration, byte mode) {
        this.mode = mode;
        this.configuration = configuration;
    }

    @Override
    public final Object get() {
        switch (this.mode) {
            case 0:
                return configuration.getScaledMaximumFlingVelocity();
            default:
                return configuration.getScaledMinimumFlingVelocity();
        }
    }
}
