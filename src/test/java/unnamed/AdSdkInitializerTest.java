/*
 * The release check gates the ad channels. While MainActivity's check is refused, splash answers
 * not ready and a rewarded show is pushed straight back as unavailable. Running DelayedAction with
 * true then starts the ad SDK, after which splash pushes ready and a fresh show begins loading.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldelio.client.MainActivity;

import host.AppHost;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdSdkInitializerTest {
    private static final String SPLASH = "com.eldelio.client/taku_splash";
    private static final String REWARDED = "com.eldelio.client/taku_rewarded";
    private MainActivity activity;

    @Before
    public void openApp() throws Exception {
        // The reset comes before the launch so the new activity sees a stopped tunnel and no ad
        // fill left over from another test.
        AppHost.resetStandIns();
        activity = AppHost.launchShown().get();
    }

    @Test
    public void theRefusedCheckKeepsTheAdsOffAndAVerifiedReleaseStartsThem() {
        // Refused (as here): no splash ad loads, so the splash waits for its timeout, and a rewarded
        // show is unavailable at once.
        assertEquals(false, AppHost.call(activity, SPLASH, "ready", null).getValue());
        AppHost.call(activity, REWARDED, "show", show("attempt-a-0123456789"));
        assertEquals(Arrays.asList("state {state=unavailable, attempt_id=attempt-a-0123456789}"), AppHost.pushes(activity, REWARDED));

        // This runs the same start-up that launchWithAds uses for a passed check.
        new DelayedAction(activity, true, (byte) 0).run();
        AppHost.idle(10);
        assertTrue(AdSdkInitializer.initialized);
        // The splash ad loaded and found no fill: the splash is over.
        assertEquals(Arrays.asList("ready null"), AppHost.pushes(activity, SPLASH));
        AppHost.call(activity, REWARDED, "show", show("attempt-b-0123456789"));
        // Index 1 is used because pushes keeps the whole history, and index 0 is still the
        // unavailable push for the first attempt.
        assertEquals("state {state=loading, attempt_id=attempt-b-0123456789}", AppHost.pushes(activity, REWARDED).get(1));
    }

    private static Map<String, Object> show(String attemptId) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        arguments.put("user_id", "user-0123456789abcdef");
        arguments.put("extra_data", "extra-0123456789abcdef");
        arguments.put("attempt_id", attemptId);
        return arguments;
    }
}
