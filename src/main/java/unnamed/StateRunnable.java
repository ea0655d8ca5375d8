/*
 * Runnable that ends the splash ad flow through its controller's finish. Kind 0 always finishes,
 * and any other kind finishes only while the ad status is still LOADING.
 */
package unnamed;

public final class StateRunnable implements Runnable {
    public final byte kind;
    public final SplashAdController owner;

    public StateRunnable(SplashAdController splashAdController, byte kind) {
        this.kind = kind;
        this.owner = splashAdController;
    }

    @Override
    public final void run() {
        byte b = this.kind;
        SplashAdController splashAdController = this.owner;
        switch (b) {
            case 0:
                splashAdController.finish();
                return;
            default:
                // The status is read when the runnable runs, not when it was created.
                if (splashAdController.state.status == AdDisplayStatus.LOADING) {
                    splashAdController.finish();
                    return;
                }
                return;
        }
    }
}
