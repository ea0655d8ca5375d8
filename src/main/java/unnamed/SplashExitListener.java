/*
 * Removes the splash screen view as soon as the platform reports its exit, without running any
 * animation of its own.
 */
package unnamed;

import android.window.SplashScreen;
import android.window.SplashScreenView;

public final class SplashExitListener implements SplashScreen.OnExitAnimationListener {
    @Override
    public final void onSplashScreenExit(SplashScreenView splashScreenView) {
        splashScreenView.getClass();
        splashScreenView.remove();
    }
}
