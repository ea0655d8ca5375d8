package com.eldelio.client;

import static com.eldelio.client.ShellStatusTest.SHELL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import host.AppHost;
import host.ShadowBridge;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.ConnectionState;

/** connect, disconnect, the runtimeStateChanged push, the resume refresh and the teardown. */
@RunWith(RobolectricTestRunner.class)
public class ShellConnectTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DartExecutor dart;

    @Before
    public void openApp() {
        AppHost.resetStandIns();
        controller = AppHost.launch();
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    private String state(DartExecutor.Reply reply) {
        // Reads the state string from the connection map inside the reply's value map; a reply of
        // any other shape makes the cast or lookup throw and fail the test.
        return (String) ((Map<?, ?>) ((Map<?, ?>) reply.getValue()).get("connection")).get("state");
    }

    /**
     * Counts every runtimeStateChanged call sent on the shell channel so far, so the result only
     * grows and is meant to be compared with an earlier reading.
     */
    private long pushes() {
        return dart.getOutgoingCalls().stream()
                .filter(call -> call.channel.equals(SHELL) && call.method.equals("runtimeStateChanged")).count();
    }

    /** Consent held and the runtime set up as initialize leaves it: connect and wait for RUNNING. */
    private void startTunnel(MainActivity activity) {
        // A null prepare result means VPN consent is already held, so connect goes on without
        // opening the consent screen.
        ShadowVpnService.setPrepareResult(null);
        ShadowBridge.initializeForHost();
        assertEquals("starting", state(AppHost.call(activity, SHELL, "connect", Collections.emptyMap())));
        // connect only answers starting, so the service intents it sent must be run until the
        // tunnel reports RUNNING.
        AppHost.runServicesUntil(() -> TunService.state.getState() == ConnectionState.RUNNING);
        assertEquals(ConnectionState.RUNNING, TunService.state.getState());
    }

    @Test
    public void connectWaitsForConsentAndRefusesCallsMeanwhile() {
        // The reply stays open while the consent activity is showing, so the test can check it
        // before and after the result arrives.
        DartExecutor.Reply waiting = dart.deliver(SHELL, "connect", Collections.emptyMap());
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7001, consent.requestCode);
        assertFalse(waiting.isDone());
        // While consent is pending, a second connect and a disconnect are both refused at once
        // with the network code instead of being queued.
        assertEquals("network", AppHost.call(activity, SHELL, "connect", Collections.emptyMap()).getErrorCode());
        assertEquals("network", AppHost.call(activity, SHELL, "disconnect", Collections.emptyMap()).getErrorCode());
        // Cancelling consent fails the waiting connect with vpn_permission_denied, and no start
        // intent is sent to the service.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals("vpn_permission_denied", waiting.getErrorCode());
        assertTrue(AppHost.services.deliverStartedServices().isEmpty());
    }

    @Test
    public void connectWithConsentStartsTheTunnelAndAsksForNotificationsOnce() {
        DartExecutor.Reply waiting = dart.deliver(SHELL, "connect", Collections.emptyMap());
        // Consent is marked as held before the OK result is delivered.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        AppHost.until(waiting::isDone);
        assertEquals("starting", state(waiting));
        assertTrue(AppHost.services.deliverStartedServices().contains("service TunService start com.eldelio.START"));
        // Once the tunnel is starting, the activity asks for a permission with this request code.
        assertEquals(7002, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A second activity connecting again makes no new permission request, so the request is
        // made once and not once per activity.
        MainActivity again = AppHost.launch().get();
        AppHost.call(again, SHELL, "connect", Collections.emptyMap());
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void disconnectStopsTheTunnelAndEveryChangeIsPushed() {
        startTunnel(activity);
        // The listeners hear of RUNNING on the main thread, just after the state changed.
        AppHost.until(() -> pushes() >= 2);
        // Taken after the RUNNING pushes, so the final comparison only counts pushes caused by the
        // disconnect.
        long pushed = pushes();
        assertTrue(pushed >= 2);
        // disconnect answers stopping at once and reaches the service as a STOP intent; STOPPED
        // only follows after the services run.
        assertEquals("stopping", state(AppHost.call(activity, SHELL, "disconnect", Collections.emptyMap())));
        assertTrue(AppHost.services.deliverStartedServices().contains("service TunService start com.eldelio.STOP"));
        AppHost.until(() -> TunService.state.getState() == ConnectionState.STOPPED);
        assertEquals(ConnectionState.STOPPED, TunService.state.getState());
        assertTrue(pushes() > pushed);
    }

    @Test
    public void resumeRefreshesARunningTunnel() {
        startTunnel(activity);
        // Read after startTunnel, so only the refresh caused by the resume counts, and exactly one
        // is expected.
        int refreshed = ShadowBridge.refreshConnectionCount();
        controller.pause().resume();
        AppHost.until(() -> ShadowBridge.refreshConnectionCount() > refreshed);
        assertEquals(refreshed + 1, ShadowBridge.refreshConnectionCount());
    }

    @Test
    public void destroyFailsAPendingConnectAndStopsPushesAndExecutors() {
        DartExecutor.Reply waiting = dart.deliver(SHELL, "connect", Collections.emptyMap());
        // Destroying the activity while connect still waits for consent fails that reply with
        // network.
        controller.pause().stop().destroy();
        assertEquals("network", waiting.getErrorCode());
        assertTrue(activity.runtimeExecutor.isShutdown() && activity.statusExecutor.isShutdown() && activity.catalogExecutor.isShutdown());
        long pushed = pushes();
        // A tunnel started from a new activity goes through its state changes, yet the count on
        // the destroyed activity's executor stays the same.
        startTunnel(AppHost.launch().get());
        assertEquals(pushed, pushes());
    }
}
