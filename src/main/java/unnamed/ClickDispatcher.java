/*
 * Routes a view click to one of four handlers, chosen by the kind byte set at construction. target
 * must be the type that its kind expects, or the cast in onClick throws ClassCastException.
 */
package unnamed;

import android.view.View;

import com.dalrilor.fusion.asnp.adn.ad.widget.activity.ASNPDlInfoDetailActivity;
import com.dalrilor.fusion.asnp.adn.ad.widget.activity.ASNPLandingPageActivity;
import com.dalrilor.fusion.kx;
import com.belrenor.sdk.basead.ui.h5template.WTWebViewSplashATView;

public final class ClickDispatcher implements View.OnClickListener {
    public final byte kind;
    public final Object target;

    public ClickDispatcher(Object target, byte kind) {
        this.kind = kind;
        this.target = target;
    }

    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ASNPDlInfoDetailActivity.e((ASNPDlInfoDetailActivity) this.target, view);
                return;
            case 1:
                ASNPLandingPageActivity.f((ASNPLandingPageActivity) this.target, view);
                return;
            case 2:
                ((WTWebViewSplashATView) this.target).a(view);
                return;
            // Every kind other than 0, 1 or 2 lands here, so target must then be a kx.
            default:
                kx.p((kx) this.target, view);
                return;
        }
    }
}
