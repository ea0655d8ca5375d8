/*
 * Drives the Quick Settings tile against TunService under Robolectric, with AppHost running the
 * services and ShadowBridge controlling the bridge. The tests check that the tile follows the
 * tunnel only while listening. They check clicks that unlock, start, ignore a click made
 * mid-transition, and stop. They also check clicks that open the main activity when VPN consent is
 * missing or the app must be set up.
 */
package com.eldelio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.service.quicksettings.Tile;

import host.AppHost;
import host.ShadowBridge;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.ConnectionState;
import unnamed.VpnErrorType;

@RunWith(RobolectricTestRunner.class)
public class QuickSettingsTileServiceTest {
    private Application app;
    private QuickSettingsTileService tile;

    @Before
    public void boundTile() {
        // TunService.state and TunService.listeners are static, so shared state is reset before
        // each test to keep earlier tests from leaking into this one.
        AppHost.resetStandIns();
        app = RuntimeEnvironment.getApplication();
        tile = Robolectric.buildService(QuickSettingsTileService.class).create().get();
    }

    private String shown() {
        Tile qs = tile.getQsTile();
        // Each snapshot also asserts the fixed label, the icon, and that the state and content
        // descriptions mirror the subtitle.
        assertEquals(qs.getSubtitle(), qs.getStateDescription());
        assertEquals("EldeLio", qs.getLabel());
        assertEquals("EldeLio：" + qs.getSubtitle(), qs.getContentDescription());
        assertNotNull(qs.getIcon());
        // The tile state and subtitle are joined into one string, so a single assertEquals checks
        // both.
        return qs.getState() + " " + qs.getSubtitle();
    }

    private static boolean reaches(ConnectionState state) {
        return AppHost.runServicesUntil(() -> TunService.state.getState() == state);
    }

    private boolean tileReaches(int state) {
        return AppHost.runServicesUntil(() -> tile.getQsTile().getState() == state);
    }

    private void start() {
        app.startForegroundService(new Intent(app, TunService.class).setAction("com.eldelio.START"));
    }

    @Test
    public void whileListeningTheTileFollowsTheTunnel() {
        tile.onStartListening();
        // Listening while the tunnel is stopped shows INACTIVE with the connect subtitle.
        assertEquals(Tile.STATE_INACTIVE + " 连接", shown());
        // A start that needs the app set up (recovery) leaves the tile on "open app".
        start();
        assertTrue(AppHost.runServicesUntil(() -> "打开 EldeLio".equals(String.valueOf(tile.getQsTile().getSubtitle()))));
        assertEquals(Tile.STATE_INACTIVE + " 打开 EldeLio", shown());

        ShadowBridge.initializeForHost();
        // A null prepare result means VPN consent is already granted, so this second start can
        // connect.
        ShadowVpnService.setPrepareResult(null);
        start();
        assertTrue(tileReaches(Tile.STATE_ACTIVE));
        assertEquals(Tile.STATE_ACTIVE + " 已连接", shown());

        tile.onStopListening();
        // onStopListening removes the tile's listener, so the stop that follows must not redraw
        // the tile.
        assertFalse(TunService.listeners.contains(tile.listener));
        app.startService(new Intent(app, TunService.class).setAction("com.eldelio.STOP"));
        assertTrue(reaches(ConnectionState.STOPPED));
        AppHost.idle(100);
        // After idling, the tile still shows active and connected, which shows that updates stop
        // once listening ends.
        assertEquals(Tile.STATE_ACTIVE + " 已连接", shown());
    }

    @Test
    public void clickConnectsAfterUnlockIgnoresATransitionAndDisconnects() {
        ShadowBridge.initializeForHost();
        ShadowVpnService.setPrepareResult(null);
        tile.onStartListening();
        // Holding the runtime executor keeps the start in STARTING until countDown releases it.
        CountDownLatch hold = AppHost.hold(TunService.runtimeExecutor);
        shadowOf(tile).setLocked(true);
        tile.onClick();
        // The click on a locked device unlocks it before acting.
        assertFalse(tile.isLocked());
        // While the tunnel is starting, the tile shows UNAVAILABLE with the connecting subtitle.
        assertEquals(Tile.STATE_UNAVAILABLE + " 正在连接", shown());
        assertTrue(reaches(ConnectionState.STARTING));
        tile.onClick();
        // A click during STARTING starts no service.
        assertNull(shadowOf(app).peekNextStartedService());
        hold.countDown();
        assertTrue(tileReaches(Tile.STATE_ACTIVE));
        assertEquals(Tile.STATE_ACTIVE + " 已连接", shown());

        tile.onClick();
        assertTrue(reaches(ConnectionState.STOPPED) && tileReaches(Tile.STATE_INACTIVE));
        assertEquals(Tile.STATE_INACTIVE + " 连接", shown());
        // The click while connected disconnects, and the bridge reports that it is no longer
        // connected.
        assertFalse(ShadowBridge.isConnected());
    }

    @Test
    public void clickOpensTheAppWithoutConsentOrWhenTheAppMustSetUp() {
        tile.onStartListening();
        // With no prepare result set, consent is missing, so the click opens MainActivity instead
        // of starting the service.
        tile.onClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // The intent must carry at least the new-task, clear-top and single-top flags; other flags
        // are masked off.
        assertEquals(flags, opened.getFlags() & flags);
        assertNull(shadowOf(app).peekNextStartedService());

        start();
        // Without initializeForHost, the start ends with the RECOVERY error reason.
        assertTrue(AppHost.runServicesUntil(() -> TunService.state.errorReason == VpnErrorType.RECOVERY));
        ShadowVpnService.setPrepareResult(null);
        // Even once consent is granted, the RECOVERY state makes the click open the app instead of
        // starting the service.
        tile.onClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
