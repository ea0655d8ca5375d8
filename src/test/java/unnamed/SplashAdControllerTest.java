/*
 * Robolectric tests of when the splash channel starts answering ready with true. Each test
 * launches the app fresh, then moves main-looper time, the lifecycle or the launch intent, and
 * asks the channel's ready method through the ready helper. Two tests also check through
 * AppHost.pushes that exactly one push went out on that channel, recorded as ready with a null
 * argument. One test also reads the splash controller's status at the moment of that push.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.anythink.core.api.ATTestNetwork;
import com.eldelio.client.MainActivity;

import host.AppHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashAdControllerTest {
    /**
     * The ready query and the push check both use this channel, and every activity instance
     * answers on the same name.
     */
    private static final String SPLASH = "com.eldelio.client/taku_splash";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void openApp() throws Exception {
        // Runs before the launch so each test starts from the reset state rather than from one
        // left by an earlier test.
        AppHost.resetStandIns();
        controller = AppHost.launchShown();
        activity = controller.get();
    }

    @Test
    public void aLauncherStartEndsTheSplashByItsTimeoutWithOneReadyPush() {
        assertEquals(false, ready());
        // After 14.9 seconds of main-looper time the splash is still loading. The further 30
        // seconds pass its timeout, so the timeout lies between 14.9 and 44.9 seconds after
        // launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14900));
        assertEquals(false, ready());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(true, ready());
        assertEquals(Arrays.asList("ready null"), AppHost.pushes(activity, SPLASH));
    }

    @Test
    public void aFilledSplashIsShownThenEndsOnDismissWithOneReadyPush() {
        List<AdDisplayStatus> atPush = new ArrayList<>();
        // Records the splash status each time the activity sends a message to Dart, so the test
        // can tell which state the splash was in when it pushed ready.
        activity.getFlutterEngine().getDartExecutor().addOutgoingListener(call -> atPush.add(activity.controller.splashController.state.status));
        ATTestNetwork.setFill(true);
        // Fill must be on before the load starts, because the ad library reads the switch when the
        // load begins; the DelayedAction is then run directly instead of waited for.
        new DelayedAction(activity, true, (byte) 0).run();
        // Gives the main looper time to run the posted load result and the show and dismiss
        // callbacks.
        AppHost.idle(100);
        // The push went out when the ad was displayed; the dismiss then ended the splash.
        assertEquals(Arrays.asList(AdDisplayStatus.DISPLAYED), atPush);
        assertEquals(AdDisplayStatus.FINISHED, activity.controller.splashController.state.status);
        assertEquals(Arrays.asList("ready null"), AppHost.pushes(activity, SPLASH));
    }

    @Test
    public void onlyAResumeAfterAStopEndsALoadingSplash() {
        // The first resume (the launch) left the splash loading; pause alone does not end it.
        controller.pause().resume();
        assertEquals(false, ready());
        // Stopping between pause and resume makes the next resume a return to the app, and that
        // ends the loading splash at once.
        controller.pause().stop().start().resume();
        assertEquals(true, ready());
    }

    @Test
    public void startsOtherThanTheLauncherEndTheSplashAtOnce() {
        // A launcher intent delivered to the running activity counts as another launcher start, so
        // the splash keeps loading.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(false, ready());
        // Any other action, here VIEW, ends the splash as soon as it is delivered.
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        assertEquals(true, ready());
        // A fresh activity launched with VIEW never waits for the splash: ready is already true
        // right after setup.
        MainActivity other = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
        assertEquals(true, AppHost.call(other, SPLASH, "ready", null).getValue());
    }

    /**
     * Returns the raw reply value, so the tests compare it against Boolean false and true.
     */
    private Object ready() {
        return AppHost.call(activity, SPLASH, "ready", null).getValue();
    }
}
