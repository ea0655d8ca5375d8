/*
 * Drives banner platform view 1 through the Flutter platform-views controller once the ad SDK has
 * started. ATTestNetwork.setFill decides whether each load finds an ad. pass advances only the
 * main looper, so every delay and timeout below is looper time. Each test checks the answer to
 * getState together with the "state" pushes the banner sent on its own channel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATTestNetwork;
import com.eldelio.client.MainActivity;

import host.AppHost;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BannerPlatformViewTest {
    /**
     * The trailing 1 is the view id that createView passes, so each banner view talks on its own
     * channel.
     */
    private static final String BANNER = "com.eldelio.client/taku_banner/1";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startAds() throws Exception {
        AppHost.resetStandIns();
        controller = AppHost.launchWithAds();
        activity = controller.get();
    }

    @Test
    public void aFilledBannerIsShownAndAnswersItsState() {
        ATTestNetwork.setFill(true);
        BannerPlatformView view = createView(100);
        pass(1);
        assertEquals("visible", state());
        assertEquals(Arrays.asList("state visible"), AppHost.pushes(activity, BANNER));
        assertEquals(View.VISIBLE, view.getView().getVisibility());
    }

    @Test
    public void aBannerLoadsOnlyWhileTheShellIsVisibleAndItsViewHasASize() {
        ATTestNetwork.setFill(true);
        // With a height of 0 the view has no size, so nothing loads and the state stays hidden.
        // Once the height is 100, the banner loads and becomes visible. Stopping the activity
        // hides it, and the resume shows it again.
        View view = createView(0).getView();
        pass(1);
        assertEquals("hidden", state());
        view.getLayoutParams().height = 100;
        view.requestLayout();
        pass(1);
        controller.pause().stop();
        pass(1);
        // Focus is given back as well, because launchShown had to grant it and the tests restore
        // it the same way.
        controller.start().resume().windowFocusChanged(true);
        pass(1);
        assertEquals(Arrays.asList("state visible", "state hidden", "state visible"), AppHost.pushes(activity, BANNER));
    }

    @Test
    public void failedLoadsRetryAfterGrowingDelaysThatAShowResets() {
        createView(100);
        // No fill at 0, 5 and 15 s; the next try is 20 s later, at 35 s.
        pass(16);
        ATTestNetwork.setFill(true);
        // At 34 s the try due at 35 s has not run yet. The next two seconds cross it, and with
        // fill on it shows.
        pass(18);
        assertEquals("hidden", state());
        pass(2);
        assertEquals("visible", state());
        // After a show the delays start again at 5 s.
        ATTestNetwork.setFill(false);
        controller.pause().stop().start().resume().windowFocusChanged(true);
        // The load made on restart finds no fill. With fill back on, the next try 5 s later
        // succeeds, which only happens if the delay went back to 5 s instead of on to 40 s.
        pass(1);
        ATTestNetwork.setFill(true);
        pass(5);
        assertEquals("visible", state());
    }

    @Test
    public void aLoadWithNoAnswerTimesOutAfter30SecondsAndIsRetried() {
        ATTestNetwork.setFill(true);
        BannerPlatformView view = createView(100);
        // Tasks run one at a time until a load is in flight, so its listener can be cleared before
        // the network answers. A pass would let the load finish first.
        while (!view.loading) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The network never answers this load.
        view.currentBanner.setBannerAdListener(null);
        // The 31 seconds cross the 30 s timeout and the banner stays hidden. The retry 5 s later
        // then fills.
        pass(31);
        assertEquals("hidden", state());
        pass(5);
        assertEquals("visible", state());
    }

    @Test
    public void aClosedBannerStaysClosed() {
        ATTestNetwork.setFill(true);
        BannerPlatformView view = createView(100);
        pass(1);
        // The listener is built on the current banner and told the banner closed, the call the SDK
        // makes when the user closes it.
        new BannerAdListener(view, view.currentBanner).onBannerClose(new ATAdInfo("test_banner_source", 0, Collections.emptyMap()));
        pass(1);
        controller.pause().stop().start().resume().windowFocusChanged(true);
        // Sixty seconds is longer than any retry delay traced above, yet no load follows and
        // nothing more is pushed.
        pass(60);
        assertEquals("closed", state());
        assertEquals(Arrays.asList("state visible", "state closed"), AppHost.pushes(activity, BANNER));
    }

    /**
     * The factory's view id 1 matches the channel suffix, and height sets the view's layout
     * height.
     */
    private BannerPlatformView createView(int height) {
        return (BannerPlatformView) activity.getFlutterEngine().getPlatformViewsController()
                .createView("com.eldelio.client/taku_banner", 1, null, ViewGroup.LayoutParams.MATCH_PARENT, height);
    }

    /**
     * Unlike AppHost.idle, this does not sleep, so only main-looper time moves.
     */
    private static void pass(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private Object state() {
        return AppHost.call(activity, BANNER, "getState", null).getValue();
    }
}
