/*
 * Runnable that holds a byte selector and an i0 target; when run, it passes the target to exactly
 * one of the static i0 methods r, o, p or q, chosen by the selector.
 */
package unnamed;

import com.dalrilor.fusion.i0;

public final class AdapterActionTask implements Runnable {
    public final byte kind;
    public final i0 target;

    public AdapterActionTask(i0 adapter, byte kind) {
        this.kind = kind;
        this.target = adapter;
    }

    @Override
    public final void run() {
        byte kind = this.kind;
        i0 adapter = this.target;
        // Only kinds 0, 1 and 2 have their own branches; any other byte, including negative
        // values, falls to the default branch and calls q.
        switch (kind) {
            case (byte) 0:
                i0.r(adapter);
                return;
            case (byte) 1:
                i0.o(adapter);
                return;
            case (byte) 2:
                i0.p(adapter);
                return;
            default:
                i0.q(adapter);
                return;
        }
    }
}
