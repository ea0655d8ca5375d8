/*
 * Runnable that calls one of four static ContentLoadingProgressBar methods on a bar fixed at
 * construction. Kind 0 calls d, 1 calls c and 2 calls a, and any other kind calls b. Because
 * nothing changes between runs, posting an instance again repeats the same call.
 */
package unnamed;

public final class ProgressBarAction implements Runnable {
    public final byte kind;
    public final androidx.core.widget.ContentLoadingProgressBar bar;

    public ProgressBarAction(androidx.core.widget.ContentLoadingProgressBar bar, byte kind) {
        this.kind = kind;
        this.bar = bar;
    }

    @Override
    public final void run() {
        byte kind = this.kind;
        androidx.core.widget.ContentLoadingProgressBar bar = this.bar;
        switch (kind) {
            case 0:
                androidx.core.widget.ContentLoadingProgressBar.d(bar);
                return;
            case 1:
                androidx.core.widget.ContentLoadingProgressBar.c(bar);
                return;
            case 2:
                androidx.core.widget.ContentLoadingProgressBar.a(bar);
                return;
            default:
                androidx.core.widget.ContentLoadingProgressBar.b(bar);
                return;
        }
    }
}
