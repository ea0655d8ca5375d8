/*
 * A flag set by the SDK's init callbacks. onFail clears it, so whichever callback runs last
 * decides the value.
 */
package unnamed;

import com.anythink.core.api.ATSDKInitListener;

/**
 * The ATSDK.init listener: records whether the SDK reported success.
 */
public final class InitState implements ATSDKInitListener {
    public boolean succeeded;

    @Override
    public final void onSuccess() {
        this.succeeded = true;
    }

    @Override
    public final void onFail(String errorMsg) {
        this.succeeded = false;
    }
}
