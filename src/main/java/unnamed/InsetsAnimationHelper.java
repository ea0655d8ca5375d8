/*
 * Static factories that build WindowInsetsAnimation objects and their Bounds from the given
 * insets, type mask, interpolator and duration, plus an empty noop method.
 */
package unnamed;

import android.graphics.Insets;
import android.view.WindowInsetsAnimation;
import android.view.animation.Interpolator;

public abstract class InsetsAnimationHelper {
    public static WindowInsetsAnimation.Bounds newBounds(Insets lowerInsets, Insets upperInsets) {
        return new WindowInsetsAnimation.Bounds(lowerInsets, upperInsets);
    }

    public static WindowInsetsAnimation newInsetsAnimation(int typeMask, Interpolator interpolator, long durationMillis) {
        return new WindowInsetsAnimation(typeMask, interpolator, durationMillis);
    }

    public static void noop() {
    }
}
