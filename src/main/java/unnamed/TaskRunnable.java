/*
 * Runnable that passes target to a static method of c: mode 0 calls E, and any other mode calls D.
 */
package unnamed;

import com.anythink.core.common.p.c;

public final class TaskRunnable implements Runnable {
    public final byte mode;
    public final c target;

    public TaskRunnable(c target, byte mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        byte mode = this.mode;
        c target = this.target;
        switch (mode) {
            case 0:
                c.E(target);
                return;
            default:
                c.D(target);
                return;
        }
    }
}
