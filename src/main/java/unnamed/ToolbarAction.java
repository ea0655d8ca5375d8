/*
 * Runnable bound to one Toolbar. Kind 0 collapses any expanded action view, and any other kind
 * invalidates the menu so that the toolbar rebuilds it.
 */
package unnamed;

import androidx.appcompat.widget.Toolbar;

public final class ToolbarAction implements Runnable {
    public final byte kind;
    public final Toolbar toolbar;

    public ToolbarAction(Toolbar toolbar, byte kind) {
        this.kind = kind;
        this.toolbar = toolbar;
    }

    @Override
    public final void run() {
        byte kind = this.kind;
        Toolbar toolbar = this.toolbar;
        switch (kind) {
            case 0:
                toolbar.collapseActionView();
                return;
            default:
                toolbar.invalidateMenu();
                return;
        }
    }
}
