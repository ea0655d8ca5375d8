/*
 * Lets AdLoadCollector attach and detach itself without knowing the ad type. Each instance is
 * bound to one ad and to one setter chosen by kind, and invoke passes its argument straight to
 * that setter.
 */
package unnamed;

import com.anythink.core.api.ATAdMultipleLoadedListener;
import com.anythink.core.api.ATAdSourceStatusListener;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.splashad.api.ATSplashAd;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * A bound reference to one listener setter of an ad: kinds 2 and 3 on a rewarded ad, 4 and 5 on a
 * splash ad; even kinds set the multiple-loaded listener, odd kinds the source status listener.
 * AdLoadCollector calls it with itself to attach and with null to detach.
 */
public final class ListenerSetterRef extends FunctionReferenceImpl implements Function1 {
    public final byte kind;

    /**
     * The receiver must be an ATRewardVideoAd for kinds 2 and 3 and an ATSplashAd otherwise, or
     * invoke throws ClassCastException.
     */
    public ListenerSetterRef(int arity, Object receiver, Class owner, String name, String signature, int flags, byte kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object listener) {
        switch (this.kind) {
            case 2:
                ((ATRewardVideoAd) this.receiver).setAdMultipleLoadedListener((ATAdMultipleLoadedListener) listener);
                break;
            case 3:
                ((ATRewardVideoAd) this.receiver).setAdSourceStatusListener((ATAdSourceStatusListener) listener);
                break;
            case 4:
                ((ATSplashAd) this.receiver).setAdMultipleLoadedListener((ATAdMultipleLoadedListener) listener);
                break;
            // Every kind other than 2, 3 and 4 lands here, including values outside 2 to 5.
            default:
                ((ATSplashAd) this.receiver).setAdSourceStatusListener((ATAdSourceStatusListener) listener);
                break;
        }
        // The unit value is returned for every kind, because the setters return nothing.
        return UnitValue.INSTANCE;
    }
}
