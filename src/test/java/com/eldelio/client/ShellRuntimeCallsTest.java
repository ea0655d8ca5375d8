/*
 * Covers shell calls the activity passes on to the runtime and answers with maps:
 * connectionStatus, rewardStart, rewardStatus and setPreferences. Each test launches the activity
 * and sets the bridge up as initialize leaves it. setPreferences is relayed to TunService, so its
 * reply only completes once the started service intents are run, which served does. At most
 * sixteen preference updates may be outstanding; a seventeenth is refused at once, and the slots
 * come back once the earlier replies are served.
 */
package com.eldelio.client;

import static com.eldelio.client.ShellStatusTest.SHELL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.AppHost;
import host.ShadowBridge;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** connectionStatus, rewardStart, rewardStatus and setPreferences: runtime calls answered as maps. */
@RunWith(RobolectricTestRunner.class)
public class ShellRuntimeCallsTest {
    private MainActivity activity;

    @Before
    public void openApp() {
        AppHost.resetStandIns();
        activity = AppHost.launch().get();
        ShadowBridge.initializeForHost();
    }

    private DartExecutor.Reply call(String method, Map<String, ?> arguments) {
        return AppHost.call(activity, SHELL, method, arguments);
    }

    /** Runs TunService for the intents sent meanwhile until the reply comes. */
    private DartExecutor.Reply served(DartExecutor.Reply reply) {
        // Idling the main looper alone would not finish a setPreferences reply, since the answer
        // depends on TunService handling the intent the call sent.
        AppHost.runServicesUntil(() -> reply.isDone());
        return reply;
    }

    @Test
    public void connectionStatusWaitsAtMostTheGivenTime() {
        // A numeric timeout_ms bounds the wait; a value that is not a number fails the call with
        // network instead of falling back to a default.
        assertEquals("stopped", ((Map<?, ?>) call("connectionStatus", Map.of("timeout_ms", 20)).getValue()).get("state"));
        assertEquals("network", call("connectionStatus", Map.of("timeout_ms", "soon")).getErrorCode());
    }

    @Test
    public void aRewardSessionIsStartedAndLookedUpById() {
        Map<?, ?> started = (Map<?, ?>) call("rewardStart", Map.of("placement", "unlock")).getValue();
        Map<?, ?> looked = (Map<?, ?>) call("rewardStatus", Map.of("id", started.get("id"))).getValue();
        // Looking up the id returned by rewardStart gives back the same map, while an id no
        // session has fails with network.
        assertEquals(started, looked);
        assertEquals("network", call("rewardStatus", Map.of("id", "reward-unknown")).getErrorCode());
    }

    @Test
    public void setPreferencesReachesTunServiceAndRepliesWithTheMergedStatus() {
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        // The reply merges the stored preferences with the current connection state, which is
        // still stopped here.
        Map<?, ?> status = (Map<?, ?>) served(dart.deliver(SHELL, "setPreferences", Map.of("host_slug", "tokyo"))).getValue();
        assertEquals("tokyo", ((Map<?, ?>) status.get("preferences")).get("host_slug"));
        assertEquals("stopped", ((Map<?, ?>) status.get("connection")).get("state"));
        // A string where lan_sharing_enabled takes a boolean is rejected with network.
        assertEquals("network", served(dart.deliver(SHELL, "setPreferences", Map.of("lan_sharing_enabled", "yes"))).getErrorCode());
    }

    @Test
    public void atMostSixteenPreferenceUpdatesAreInFlight() {
        List<DartExecutor.Reply> replies = new ArrayList<>();
        // Seventeen requests go out without running services, so none of the first sixteen can
        // complete yet.
        for (int i = 0; i < 17; i++) {
            replies.add(activity.getFlutterEngine().getDartExecutor().deliver(SHELL, "setPreferences", Collections.emptyMap()));
        }
        AppHost.until(replies.get(16)::isDone);
        // The seventeenth is refused at once while the sixteenth is still pending, which puts the
        // limit at sixteen in flight.
        assertEquals("network", replies.get(16).getErrorCode());
        assertFalse(replies.get(15).isDone());
        replies.forEach(this::served);
        // After serving, every reply is a success except the refused seventeenth.
        assertTrue(replies.stream().allMatch(reply -> reply.getKind() == DartExecutor.Reply.Kind.SUCCESS || reply == replies.get(16)));
        // A new request succeeds afterwards, showing the slots taken by the earlier requests were
        // given back.
        assertEquals(DartExecutor.Reply.Kind.SUCCESS, served(activity.getFlutterEngine().getDartExecutor().deliver(SHELL, "setPreferences", Collections.emptyMap())).getKind());
    }
}
