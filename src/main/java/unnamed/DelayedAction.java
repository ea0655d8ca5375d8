package unnamed;

/**
 * Kind 0 applies the flag to an activity. Any other kind hands the flag to a static call on the
 * target.
 */
public final class DelayedAction implements Runnable {
    public final byte kind;
    public final Object target;
    public final boolean flag;

    public DelayedAction(Object target, boolean flag, byte kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        byte kind = this.kind;
        boolean flag = this.flag;
        Object target = this.target;
        switch (kind) {
            case 0:
                com.eldelio.client.MainActivity activity = (com.eldelio.client.MainActivity) target;
                // The flag is applied only while the activity is live, so a late callback after
                // destroy or finish is dropped.
                if (!activity.destroyed.get() && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.engineConfigured = flag;
                    // True continues ad setup, and false passes null to adHost.a.
                    if (flag) {
                        activity.maybeInitializeAds();
                        return;
                    } else {
                        activity.adHost.a(null);
                        return;
                    }
                }
                return;
            default:
                com.dalrilor.fusion.o.o((com.dalrilor.fusion.o) target, flag);
                return;
        }
    }
}
