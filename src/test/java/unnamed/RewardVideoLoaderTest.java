/*
 * Tests the rewarded channel on MainActivity after the ad SDK has started. Each accepted show
 * answers success at once, and its progress then arrives as "state" pushes tagged with its
 * attempt_id. The tests cover the order of those states, the error codes for bad or refused
 * requests, the 30 s load timeout, cancel matching by attempt id, and what stopping and destroying
 * the activity do to an attempt.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.anythink.core.api.ATTestNetwork;
import com.eldelio.client.MainActivity;

import host.AppHost;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoLoaderTest {
    private static final String REWARDED = "com.eldelio.client/taku_rewarded";
    private static final String A = "attempt-a-0123456789";
    private static final String B = "attempt-b-0123456789";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startAds() throws Exception {
        AppHost.resetStandIns();
        // Behind the release check; the splash ad finds no fill and ends, so rewards may load.
        controller = AppHost.launchWithAds();
        activity = controller.get();
    }

    @Test
    public void aFilledShowPlaysAndPushesItsStates() {
        ATTestNetwork.setFill(true);
        // The reply only confirms that the show was accepted. The states arrive later as pushes,
        // once idle has let the load and the display run.
        assertEquals(DartExecutor.Reply.Kind.SUCCESS, call("show", show("user-0123456789abcdef", A)).getKind());
        AppHost.idle(100);
        assertEquals(Arrays.asList(state("loading", A), state("playing", A), state("rewarded", A), state("closed", A)),
                AppHost.pushes(activity, REWARDED));
    }

    @Test
    public void badOrRefusedRequestsAnswerErrors() {
        assertEquals("invalid_ad_request", call("show", show(null, A)).getErrorCode());
        // A cancel without an attempt_id is refused just like a show without a user_id.
        assertEquals("invalid_ad_request", call("cancel", new LinkedHashMap<>()).getErrorCode());
        // A user id shorter than 16 characters, or a second show while one is loading, is refused.
        assertEquals("ad_unavailable", call("show", show("user-short", A)).getErrorCode());
        assertEquals(DartExecutor.Reply.Kind.SUCCESS, call("show", show("user-0123456789abcdef", A)).getKind());
        // B is refused because A is still loading; B never appears in the pushes.
        assertEquals("ad_unavailable", call("show", show("user-0123456789abcdef", B)).getErrorCode());
        // No fill: the one accepted show ends unavailable.
        AppHost.idle(100);
        assertEquals(Arrays.asList(state("loading", A), state("unavailable", A)), AppHost.pushes(activity, REWARDED));
    }

    @Test
    public void aLoadWithNoAnswerTimesOutAfter30Seconds() {
        call("show", show("user-0123456789abcdef", A));
        // The network never answers this load.
        activity.controller.rewardLoader.pendingLoad.rewardVideoAd.setAdListener(null);
        // At 29.9 s nothing has happened yet. The next 0.2 s reaches 30.1 s and crosses the 30 s
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29900));
        assertEquals(Arrays.asList(state("loading", A)), AppHost.pushes(activity, REWARDED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.asList(state("loading", A), state("timeout", A)), AppHost.pushes(activity, REWARDED));
    }

    @Test
    public void cancelInterruptsOnlyItsOwnAttempt() {
        call("show", show("user-0123456789abcdef", A));
        // B names no live attempt, so this cancel pushes nothing and A keeps loading.
        call("cancel", attempt(B));
        call("cancel", attempt(A));
        AppHost.idle(100);
        assertEquals(Arrays.asList(state("loading", A), state("interrupted", A)), AppHost.pushes(activity, REWARDED));
    }

    @Test
    public void stopInterruptsTheAdOnScreenAndDestroyClosesALoadingOne() {
        ATTestNetwork.setFill(true);
        call("show", show("user-0123456789abcdef", A));
        RewardVideoLoader loader = activity.controller.rewardLoader;
        // Tasks run one at a time until the ad is about to show, so the stop below lands while A
        // is on screen.
        while (loader.pendingLoad.state.value != AdState.SHOW_REQUESTED) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Stopping while A's ad is on screen ends A as interrupted.
        controller.pause().stop();
        controller.start().resume().windowFocusChanged(true);
        call("show", show("user-0123456789abcdef", B));
        // Destroying the activity while B is loading ends B as closed.
        controller.pause().stop().destroy();
        AppHost.idle(100);
        assertEquals(Arrays.asList(state("loading", A), state("interrupted", A), state("loading", B), state("closed", B)),
                AppHost.pushes(activity, REWARDED));
    }

    private DartExecutor.Reply call(String method, Map<String, Object> arguments) {
        return AppHost.call(activity, REWARDED, method, arguments);
    }

    private static Map<String, Object> show(String userId, String attemptId) {
        // attempt_id is put first, so a show carries every key even when userId is null, and the
        // null value is still sent.
        Map<String, Object> arguments = attempt(attemptId);
        arguments.put("user_id", userId);
        arguments.put("extra_data", "extra-0123456789abcdef");
        return arguments;
    }

    private static Map<String, Object> attempt(String attemptId) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        arguments.put("attempt_id", attemptId);
        return arguments;
    }

    private static String state(String state, String attemptId) {
        // This builds the text that AppHost.pushes produces for a "state" push: the method name,
        // then the map's toString.
        return "state {state=" + state + ", attempt_id=" + attemptId + "}";
    }
}
