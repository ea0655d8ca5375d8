/*
 * Drives TunService directly through intents and Robolectric service controllers, checking the
 * interface it establishes, the notification it posts, the state it publishes in TunService.state,
 * and how it reacts to failed starts, always-on starts, revocation, preference changes and network
 * changes. startRunning sets the bridge up as initialize leaves it, grants consent, starts the
 * service in the foreground and waits for the connected notification; notificationText turns the
 * first active notification into its text plus its first action's title. ShadowBridge reports what
 * reached the bridge, and ShadowVpnServiceBuilder keeps each established interface. AppHost.hold
 * blocks TunService.runtimeExecutor so that intermediate states such as STARTING and STOPPING can
 * be observed.
 */
package com.eldelio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.VpnService;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import bridge.Bridge;

import host.AppHost;
import host.ShadowBridge;
import host.ShadowVpnServiceBuilder;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.ConnectionState;
import unnamed.FlowUtilsKt;
import unnamed.InstallationIdentity;
import unnamed.NetworkChangeCallback;
import unnamed.UnitValue;
import unnamed.VpnErrorType;
import unnamed.VpnStatusTask;

@RunWith(RobolectricTestRunner.class)
public class TunServiceTest {
    private Application app;

    @Before
    public void stoppedTunnel() {
        AppHost.resetStandIns();
        app = RuntimeEnvironment.getApplication();
    }

    private void send(String action) {
        app.startService(new Intent(app, TunService.class).setAction(action));
    }

    private boolean reaches(ConnectionState state) {
        // Returns whether the state was reached while services ran, so callers can assert on the
        // outcome.
        return AppHost.runServicesUntil(() -> TunService.state.getState() == state);
    }

    private void startRunning() {
        ShadowBridge.initializeForHost();
        ShadowVpnService.setPrepareResult(null);
        app.startForegroundService(new Intent(app, TunService.class).setAction("com.eldelio.START"));
        // The connected notification is posted once the monitor runs.
        assertTrue(AppHost.runServicesUntil(() -> "已连接 [断开]".equals(notificationText())));
    }

    private String notificationText() {
        StatusBarNotification[] active = app.getSystemService(NotificationManager.class).getActiveNotifications();
        if (active.length == 0) {
            return null;
        }
        Notification notification = active[0].getNotification();
        String text = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        // Adds the first action's title in brackets so a single string checks both the text and
        // the button, as with the connected text followed by its disconnect action.
        return notification.actions == null ? text : text + " [" + notification.actions[0].title + "]";
    }

    @Test
    public void startEstablishesTheTunnelAndConnectsTheRuntime() {
        startRunning();
        ShadowVpnServiceBuilder.Established tun = ShadowVpnServiceBuilder.lastEstablished();
        // One IPv4 and one IPv6 interface address, default routes for both families and one DNS
        // server in each family.
        assertEquals(Arrays.asList("172.19.0.1/30", "fdfe:dcba:9876:0:0:0:0:1/126"), tun.addresses());
        assertEquals(Arrays.asList("0.0.0.0/0", "0:0:0:0:0:0:0:0/0"), tun.routes());
        assertEquals(Arrays.asList("172.19.0.2", "fdfe:dcba:9876:0:0:0:0:2"), tun.dnsServers());
        // The app's own package is excluded, so its own traffic does not go through the tunnel.
        assertEquals(Collections.singletonList(app.getPackageName()), tun.disallowedApplications());
        assertFalse(tun.metered());
        assertTrue(ShadowBridge.isConnected());
    }

    @Test
    public void aFailedStartEndsStoppedWithItsKindAndStopsTheService() {
        // The runtime cannot connect yet: the start needs the control set up, behind the identity's
        // integrity check, which refuses.
        send("com.eldelio.START");
        // The service being gone and a message being set are both awaited, since the state alone
        // already reads STOPPED before the start.
        assertTrue(AppHost.runServicesUntil(() -> AppHost.services.service() == null && !TunService.state.message.isEmpty()));
        // The refused control setup ends the start with the RECOVERY kind.
        assertEquals(VpnErrorType.RECOVERY, TunService.state.errorReason);
        assertEquals(ConnectionState.STOPPED, TunService.state.getState());

        // An allow list whose apps are all uninstalled establishes no tunnel.
        ShadowBridge.initializeForHost();
        // Whitelist mode whose only allowed package is not installed.
        Bridge.setPreferences("{\"android_per_app_mode\":\"whitelist\",\"android_allowed_packages\":[\"com.example.gone\"]}");
        send("com.eldelio.START");
        // The reason must become FAILED as well, because the message left by the first failed
        // start is still set.
        assertTrue(AppHost.runServicesUntil(() -> AppHost.services.service() == null && !TunService.state.message.isEmpty()
                && TunService.state.errorReason == VpnErrorType.FAILED));
        assertEquals("所选应用已卸载，重新选择即可", TunService.state.message);
        assertEquals(ConnectionState.STOPPED, TunService.state.getState());
        assertFalse(ShadowBridge.isConnected());
        // No notification is left behind by a start that never established the tunnel.
        assertNull(notificationText());

        // Without the VPN consent the system gives no interface.
        Bridge.setPreferences("{\"android_per_app_mode\":\"global\"}");
        send("com.eldelio.START");
        // The prepare result has not been cleared in this test, so consent is missing and the
        // start fails with the ESTABLISH kind.
        assertTrue(AppHost.runServicesUntil(() -> TunService.state.errorReason == VpnErrorType.ESTABLISH));
        assertEquals(ConnectionState.STOPPED, TunService.state.getState());
        assertFalse(ShadowBridge.isConnected());
    }

    @Test
    public void behindTheIdentityCheckTheControlIsSetUpFromTheStoredSettings() throws Exception {
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        shadowOf(app.getPackageManager()).installPackage(mail);
        // controlPayload builds its payload from this settings file, as the rewrite below shows.
        File settings = new File(app.getFilesDir(), "settings.json");
        Files.writeString(settings.toPath(), "{\"preferences\":{\"entry_node\":\"hk\",\"android_per_app_mode\":\"whitelist\","
                + "\"android_allowed_packages\":[\"com.example.mail\"]}}");
        TunService service = Robolectric.buildService(TunService.class).create().get();
        // Sets up the control from the stored settings and the identity seed, the step the
        // integrity check would otherwise refuse.
        Bridge.initializeControl(service.controlPayload(), InstallationIdentity.loadIdentity(app, true));

        ShadowVpnService.setPrepareResult(null);
        send("com.eldelio.START");
        assertTrue(reaches(ConnectionState.RUNNING));
        // Only the installed allowed package is handed to the builder.
        assertEquals(Arrays.asList("com.example.mail"), ShadowVpnServiceBuilder.lastEstablished().allowedApplications());

        // A whitelist left empty falls back to global routing with empty lists.
        Files.writeString(settings.toPath(), "{\"preferences\":{\"android_per_app_mode\":\"whitelist\",\"android_allowed_packages\":[]}}");
        // controlPayload is read again after the file changed, so it reflects the file at each
        // call.
        JSONObject preferences = new JSONObject(service.controlPayload()).getJSONObject("preferences");
        assertEquals("global", preferences.getString("android_per_app_mode"));
        assertEquals(0, preferences.getJSONArray("android_allowed_packages").length());
    }

    @Test
    public void alwaysOnStartsOnlyWithConsent() {
        ShadowBridge.initializeForHost();
        ShadowVpnService.setPrepareResult(null);
        // An intent with the VpnService.SERVICE_INTERFACE action is how the system starts an
        // always-on VPN; with consent held it runs the tunnel.
        ServiceController<TunService> system = Robolectric.buildService(TunService.class, new Intent(VpnService.SERVICE_INTERFACE))
                .create().startCommand(0, 1);
        assertTrue(reaches(ConnectionState.RUNNING));
        // Destroying the service stops the tunnel.
        system.destroy();
        assertTrue(reaches(ConnectionState.STOPPED));

        // A sticky restart (null intent) without consent: the idle service stops itself.
        ShadowVpnService.setPrepareResult(new Intent());
        TunService service = Robolectric.buildService(TunService.class).create().get();
        // A null intent is answered START_NOT_STICKY, so the system is not asked to restart the
        // service again.
        assertEquals(VpnService.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        // Lets pending work run before checking that the service stopped itself.
        AppHost.idle(10);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(ConnectionState.STOPPED, TunService.state.getState());
    }

    @Test
    public void theNotificationsDisconnectStopsTheRuntimeAndTheService() throws Exception {
        startRunning();
        Notification notification = app.getSystemService(NotificationManager.class).getActiveNotifications()[0].getNotification();
        // Fires the notification's first action as a tap on it would.
        notification.actions[0].actionIntent.send();
        // Both the STOPPED state and the service being gone are required, so stopping the runtime
        // alone would not pass.
        assertTrue(reaches(ConnectionState.STOPPED) && AppHost.runServicesUntil(() -> AppHost.services.service() == null));
        assertFalse(ShadowBridge.isConnected());
        assertNull(notificationText());
    }

    @Test
    public void aStartWhileStoppingRestartsTheTunnelOnceStopped() throws Exception {
        startRunning();
        ShadowVpnServiceBuilder.Established tun = ShadowVpnServiceBuilder.lastEstablished();
        // Holds the runtime executor so the STOP cannot finish and the state stays at STOPPING.
        CountDownLatch hold = AppHost.hold(TunService.runtimeExecutor);
        send("com.eldelio.STOP");
        assertTrue(reaches(ConnectionState.STOPPING));
        send("com.eldelio.START");
        // A START arriving during STOPPING only records a restart request while the stop is held.
        AppHost.runServicesUntil(() -> TunService.state.restartRequested);
        // While a restart is requested, the published status already reads STARTING.
        assertEquals(ConnectionState.STARTING, FlowUtilsKt.currentTunStatus().phase);
        hold.countDown();
        assertTrue(AppHost.runServicesUntil(() -> TunService.state.getState() == ConnectionState.RUNNING && ShadowBridge.isConnected()));
        // A different interface object shows the tunnel was established again once the stop
        // finished.
        assertNotSame(tun, ShadowVpnServiceBuilder.lastEstablished());
        assertTrue(AppHost.services.service() != null);
    }

    @Test
    public void revokeStopsWithRevokedAndDestroyStopsAndRemovesTheNotification() {
        startRunning();
        // A service instance that is not the running one; its revoke leaves the running tunnel as
        // it is.
        TunService stale = Robolectric.buildService(TunService.class).get();
        stale.onRevoke();
        AppHost.idle(10);
        assertEquals(ConnectionState.RUNNING, TunService.state.getState());

        // Revoking the running instance stops the tunnel with the REVOKED kind and its message.
        AppHost.services.service().onRevoke();
        assertTrue(reaches(ConnectionState.STOPPED));
        assertEquals(VpnErrorType.REVOKED, TunService.state.errorReason);
        assertEquals("VPN 已被系统或其他 VPN 应用接管", TunService.state.message);
        assertFalse(ShadowBridge.isConnected());

        startRunning();
        // Destroying the running service also stops the tunnel and removes its notification.
        AppHost.services.destroy();
        assertTrue(reaches(ConnectionState.STOPPED));
        assertFalse(ShadowBridge.isConnected());
        assertNull(notificationText());
    }

    private DartExecutor.Reply setPreferences(MainActivity activity, Map<String, Object> preferences) {
        DartExecutor.Reply reply = activity.getFlutterEngine().getDartExecutor()
                .deliver("com.eldelio.client/shell", "setPreferences", preferences);
        // The activity relays the preferences to TunService, so services must run before the reply
        // can complete.
        AppHost.runServicesUntil(reply::isDone);
        return reply;
    }

    /**
     * Builds a preference map with LAN sharing off, the given routing mode and one package list
     * under the given key.
     */
    private static Map<String, Object> preferences(String mode, String list, String... packages) {
        Map<String, Object> preferences = new java.util.HashMap<>();
        preferences.put("lan_sharing_enabled", false);
        preferences.put("android_per_app_mode", mode);
        preferences.put(list, Arrays.asList(packages));
        return preferences;
    }

    @Test
    public void changedPerAppRoutingRestartsTheTunnelWithTheNewList() {
        MainActivity activity = AppHost.launch().get();
        startRunning();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        // Installed before the update so it can appear in the new disallowed list.
        shadowOf(app.getPackageManager()).installPackage(other);

        DartExecutor.Reply reply = setPreferences(activity, preferences("blacklist", "android_disallowed_packages", "com.example.other"));
        assertEquals(DartExecutor.Reply.Kind.SUCCESS, reply.getKind());
        // The tunnel is established again with the app's own package first, then the listed one.
        assertEquals(Arrays.asList(app.getPackageName(), "com.example.other"),
                ShadowVpnServiceBuilder.lastEstablished().disallowedApplications());
        assertTrue(ShadowBridge.isConnected());
        assertEquals(ConnectionState.RUNNING, TunService.state.getState());
        // All sixteen request permits are back once the reply has come.
        assertEquals(16, TunService.requestPermits.availablePermits());
    }

    @Test
    public void preferencesWithoutARoutingChangeAreOnlyStoredAndAFailedRestartStops() {
        MainActivity activity = AppHost.launch().get();
        startRunning();
        ShadowVpnServiceBuilder.Established tun = ShadowVpnServiceBuilder.lastEstablished();
        Map<String, Object> global = preferences("global", "android_allowed_packages");
        global.put("entry_node", "hk");
        // Only entry_node changes, so the routing is the same and the interface is not rebuilt.
        assertEquals(DartExecutor.Reply.Kind.SUCCESS, setPreferences(activity, global).getKind());
        assertSame(tun, ShadowVpnServiceBuilder.lastEstablished());
        assertTrue(ShadowBridge.currentPreferences().contains("\"entry_node\":\"hk\""));

        DartExecutor.Reply reply = setPreferences(activity, preferences("whitelist", "android_allowed_packages", "com.example.gone"));
        // A whitelist of only an uninstalled package fails the restart: the reply is an error and
        // the tunnel ends STOPPED with the uninstalled-apps message.
        assertEquals(DartExecutor.Reply.Kind.ERROR, reply.getKind());
        assertTrue(reaches(ConnectionState.STOPPED));
        assertEquals("所选应用已卸载，重新选择即可", TunService.state.message);
        // The permit is returned even when the request fails.
        assertEquals(16, TunService.requestPermits.availablePermits());

        // An unknown request leaves the idle service to stop itself.
        app.startService(new Intent(app, TunService.class).setAction("com.eldelio.SET_PREFERENCES")
                .putExtra("preference_request_id", 999L));
        assertTrue(AppHost.runServicesUntil(() -> AppHost.services.service() == null));
    }

    private NetworkChangeCallback registeredCallback() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The first registered network callback, which the cast expects to be the service's
        // NetworkChangeCallback.
        return (NetworkChangeCallback) shadowOf(connectivity).getNetworkCallbacks().iterator().next();
    }

    @Test
    public void whileRunningANetworkChangeResetsTheRuntimeAndAStopReasonStopsTheTunnel() {
        startRunning();
        // A network other than the one the tunnel started on.
        Network other = ShadowNetwork.newInstance(4242);
        registeredCallback().onAvailable(other);
        // onAvailable does not reset at once; the reset happens later, once services run.
        assertEquals(0, ShadowBridge.resetNetworkCount());
        assertTrue(AppHost.runServicesUntil(() -> ShadowBridge.resetNetworkCount() == 1));

        // A stop reason from the runtime stops the tunnel and the service, keeping the reason as
        // the message.
        ShadowBridge.reportStop("节点不可用");
        assertTrue(reaches(ConnectionState.STOPPED));
        assertEquals("节点不可用", TunService.state.message);
        assertTrue(AppHost.runServicesUntil(() -> AppHost.services.service() == null));
    }

    @Test
    public void networkChangesAreDebouncedAndTheStartNetworkIsNoChange() {
        startRunning();
        NetworkChangeCallback callback = registeredCallback();
        // The network the tunnel was established on is no change for the runtime.
        callback.onAvailable(app.getSystemService(ConnectivityManager.class).getActiveNetwork());
        // Idles long enough for any pending reset to have run.
        AppHost.idle(700);
        assertEquals(0, ShadowBridge.resetNetworkCount());
        // Two changes close together produce a single reset once the wait has passed.
        callback.onAvailable(ShadowNetwork.newInstance(4242));
        callback.onAvailable(ShadowNetwork.newInstance(4343));
        AppHost.idle(700);
        assertEquals(1, ShadowBridge.resetNetworkCount());
    }

    @Test
    public void theControlSyncStopsATunnelThatCanNoLongerConnectButAStaleCheckDoesNot() {
        startRunning();
        NetworkChangeCallback callback = registeredCallback();
        // With the control lost, the runtime can no longer connect.
        ShadowBridge.loseControl();
        // A check carrying an older request id is stale and leaves the tunnel RUNNING.
        new VpnStatusTask(callback.monitor, callback.requestId - 1, callback, (byte) 1).run();
        AppHost.idle(50);
        assertEquals(ConnectionState.RUNNING, TunService.state.getState());
        // The same check with the current request id stops the tunnel.
        new VpnStatusTask(callback.monitor, callback.requestId, callback, (byte) 1).run();
        AppHost.idle(50);
        assertNotEquals(ConnectionState.RUNNING, TunService.state.getState());
    }

    @Test
    public void everyStateChangeReachesTheListenersOnTheMainThreadAndTheNotificationFollows() {
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        // Records each state and marks any that arrive off the main looper.
        Function1<ConnectionState, Object> listener = state -> {
            seen.add(state + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
            return UnitValue.INSTANCE;
        };
        TunService.listeners.add(listener);
        // Holding the runtime executor keeps the start at STARTING, so the connecting notification
        // can be read.
        CountDownLatch hold = AppHost.hold(TunService.runtimeExecutor);
        ShadowBridge.initializeForHost();
        ShadowVpnService.setPrepareResult(null);
        app.startForegroundService(new Intent(app, TunService.class).setAction("com.eldelio.START"));
        assertTrue(reaches(ConnectionState.STARTING));
        assertEquals("正在连接 [取消]", notificationText());
        hold.countDown();
        assertTrue(AppHost.runServicesUntil(() -> "已连接 [断开]".equals(notificationText())));
        send("com.eldelio.STOP");
        // After STOP the notification is gone and STOPPED has been heard.
        assertTrue(AppHost.runServicesUntil(() -> notificationText() == null && seen.contains("STOPPED")));
        assertTrue(seen.containsAll(Arrays.asList("STARTING", "RUNNING")));
        // No state change was heard off the main looper.
        assertTrue(seen.stream().noneMatch(s -> s.endsWith("off main")));
    }
}
