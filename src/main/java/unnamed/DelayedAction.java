/*
 * Runnable that carries one target object and one boolean, with kind choosing the work. Only kind
 * 0 has a branch, and any other kind returns without effect. For kind 0 the target is cast to the
 * main activity, and the flag is stored in its controller before one of two controller calls runs.
 */
package unnamed;

/**
 * Kind 0 applies the release check's result to an activity's ads.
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
                // All work is skipped once the activity is destroyed or finishing, so a run that
                // arrives late leaves the controller untouched.
                if (!activity.destroyed.get() && !activity.isFinishing() && !activity.isDestroyed()) {
                    // started is stored before either call, so the new value is already in place
                    // when maybeInitializeAds or updateVisibility runs.
                    activity.controller.started = flag;
                    // True starts the ads; false keeps them off.
                    if (flag) {
                        activity.controller.maybeInitializeAds();
                        return;
                    } else {
                        activity.controller.updateVisibility();
                        return;
                    }
                }
                return;
        }
    }
}
