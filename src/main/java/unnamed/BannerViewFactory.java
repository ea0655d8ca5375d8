/*
 * Creates a banner platform view each time the Flutter side embeds one. Every view gets its own
 * method channel, built on the stored messenger, and the stored registry is handed to each view.
 */
package unnamed;

import android.content.Context;

import com.eldelio.client.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

public final class BannerViewFactory extends PlatformViewFactory {
    public final MainActivity activity;
    public final BinaryMessenger messenger;
    public final ObservableState registry;

    public BannerViewFactory(MainActivity activity, BinaryMessenger messenger, ObservableState registry) {
        // Creation arguments sent from the Flutter side are decoded with the standard message
        // codec.
        super(StandardMessageCodec.INSTANCE);
        this.activity = activity;
        this.messenger = messenger;
        this.registry = registry;
    }

    @Override
    public final PlatformView create(Context context, int viewId, Object args) {
        // The view id makes each channel name unique, so view 3 gets the fixed prefix followed by
        // 3 and talks only to its own view.
        String channelName = CommonUtils.concatStringInt("com.eldelio.client/taku_banner/", viewId);
        MethodChannel channel = new MethodChannel(messenger, channelName);
        return new BannerPlatformView(context, channel, registry);
    }
}
