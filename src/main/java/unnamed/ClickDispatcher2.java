/*
 * Routes a view click to one of three static dw handlers, chosen by the kind byte given at
 * construction. The owner and the clicked view are passed along unchanged.
 */
package unnamed;

import android.view.View;

import com.dalrilor.fusion.dw;

public final class ClickDispatcher2 implements View.OnClickListener {
    public final byte kind;
    public final dw target;

    public ClickDispatcher2(final dw owner, final byte kind) {
        this.kind = kind;
        this.target = owner;
    }

    @Override
    public void onClick(final View view) {
        switch (kind) {
            case (byte) 0: {
                dw.h(target, view);
                return;
            }
            case (byte) 1: {
                dw.l(target, view);
                return;
            }
            // Any kind other than 0 or 1 ends up here.
            default: {
                dw.k(target, view);
            }
        }
    }
}
