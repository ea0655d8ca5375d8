package unnamed;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Objects;

/**
 * Answers a banner view's channel. target must be a BannerPlatformView, or a ClassCastException
 * follows.
 */
public final class DelegatingHandler implements MethodChannel.MethodCallHandler {
    public final byte kind;
    public final Object target;

    public DelegatingHandler(Object target, byte kind) {
        this.kind = kind;
        this.target = target;
    }

    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // Every kind treats target as a BannerPlatformView (the banner channel uses kind 7).
        switch (this.kind) {
            default:
                BannerPlatformView bannerPlatformView = (BannerPlatformView) this.target;
                if (Objects.equals(methodCall.method, "getState")) {
                    result.success(bannerPlatformView.state);
                    return;
                } else {
                    result.notImplemented();
                    return;
                }
        }
    }
}
