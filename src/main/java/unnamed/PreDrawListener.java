/*
 * Pre-draw hook that asks the splash ad controller to try showing on the activity each time the
 * view tree is about to draw.
 */
package unnamed;

import android.view.ViewTreeObserver;

import com.eldelio.client.MainActivity;

public final class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final SplashAdController controller;
    public final MainActivity activity;

    public PreDrawListener(SplashAdController splashAdController, MainActivity mainActivity) {
        this.controller = splashAdController;
        this.activity = mainActivity;
    }

    @Override
    public final boolean onPreDraw() {
        this.controller.tryShow(this.activity);
        // Returning true lets the frame draw; the listener does not remove itself, so tryShow runs
        // again before each later frame.
        return true;
    }
}
