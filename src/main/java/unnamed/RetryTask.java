/*
 * Defers one of two banner view actions as a Runnable, chosen by kind.
 */
package unnamed;

/**
 * Banner view tasks: kind 1 is a scheduled retry of the load, kind 2 follows a window visibility
 * change.
 */
public final class RetryTask implements Runnable {
    public final byte kind;
    public final BannerPlatformView host;

    public RetryTask(BannerPlatformView host, byte kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                this.host.loadBannerIfNeeded();
                return;
            // Any kind other than 1, not only 2, reconciles visibility.
            default:
                this.host.reconcileVisibility();
                return;
        }
    }
}
