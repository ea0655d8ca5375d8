/*
 * Runs a Quick Settings tile that mirrors the tunnel service's status and starts or stops it.
 * While the tile is listening, its listener sits in TunService.listeners, and refreshTile redraws
 * it. refreshTile maps the current TunServiceStatus to a presentation, which renderState writes
 * onto the system Tile. onClick reads the same status and picks an action: open the app, connect,
 * disconnect, or nothing while a start or stop is in flight. On a locked device the action is
 * deferred until the user unlocks.
 */
package com.eldelio.client;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.eldelio.app.R;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function0;

import unnamed.FailureResult;
import unnamed.FlowUtilsKt;
import unnamed.InvokeTask;
import unnamed.QuickTilePresentation;
import unnamed.TileAction;
import unnamed.TileState;
import unnamed.TileStateListener;
import unnamed.TunServiceStatus;
import unnamed.UnitValue;
import unnamed.VpnErrorType;

public final class QuickSettingsTileService extends TileService {
    /**
     * Fixed request code, so repeated launches reuse one PendingIntent, and FLAG_UPDATE_CURRENT
     * refreshes its intent instead of adding another.
     */
    private static final int REQUEST_CODE = 3;

    /**
     * Registered only between onStartListening and onStopListening or onDestroy.
     */
    public final TileStateListener listener = new TileStateListener(this);

    public final void openApp() {
        // These flags bring an existing MainActivity to the front instead of stacking a new copy,
        // and start it in a task from this service context.
        Intent launchIntent = new Intent(this, MainActivity.class)
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
            );

        Object openResult;
        try {
            // From API 34 the Intent overload of startActivityAndCollapse is not accepted, so a
            // PendingIntent is passed. FLAG_IMMUTABLE is required for PendingIntents from API 31.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivityAndCollapse(
                    PendingIntent.getActivity(
                        this, REQUEST_CODE, launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE
                    )
                );
            } else {
                startActivityAndCollapse(launchIntent);
            }
            openResult = UnitValue.INSTANCE;
        } catch (Throwable e) {
            // Every Throwable is caught and wrapped, so a failed launch never escapes the click
            // handler.
            openResult = new FailureResult(e);
        }
        // If the launch failed, resync the tile with the current service state.
        if (FailureResult.exceptionOrNull(openResult) != null) {
            refreshTile();
        }
    }

    @Override
    public final void onClick() {
        super.onClick();

        // The status is read once, so the branch taken reflects a single snapshot.
        TunServiceStatus serviceState = FlowUtilsKt.currentTunStatus();

        Function0 action;
        // STARTING and STOPPING leave action null, so taps during a transition do nothing.
        switch (serviceState.phase) {
            case STOPPED:
                // A start that ended with recovery_required (setup, authorisation or integrity)
                // is resolved in the app, so the tile opens it instead of connecting.
                if (serviceState.failure == VpnErrorType.RECOVERY) {
                    action = new TileAction(0, this, QuickSettingsTileService.class, "openApp", "openApp()V", 0,
                            (byte) 1);
                } else {
                    action = new TileAction(0, this, QuickSettingsTileService.class, "connectOrOpenApp",
                            "connectOrOpenApp()V", 0, (byte) 2);
                }
                break;
            case STARTING:
                action = null;
                break;
            case RUNNING:
                action = new TileAction(0, this, QuickSettingsTileService.class, "disconnect", "disconnect()V", 0,
                        (byte) 0);
                break;
            case STOPPING:
                action = null;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        if (action != null) {
            // On the lock screen the chosen action runs only after the user unlocks, through
            // unlockAndRun.
            if (isLocked()) {
                unlockAndRun(new InvokeTask(action, (byte) 1));
            } else {
                action.invoke();
            }
        }
    }

    @Override
    public final void onStartListening() {
        super.onStartListening();
        // The listener is registered before the first refresh, so the tile shows the current
        // status at once rather than waiting for the next change.
        TunService.listeners.add(listener);
        refreshTile();
    }

    @Override
    public final void onStopListening() {
        TunService.listeners.remove(listener);
        super.onStopListening();
    }

    @Override
    public final void onDestroy() {
        // The listener is also removed here, in case the service is destroyed without
        // onStopListening.
        TunService.listeners.remove(listener);
        super.onDestroy();
    }

    public final void renderState(QuickTilePresentation state) {
        final Tile tile = getQsTile();
        // getQsTile can return null when the tile is not bound, and then nothing is drawn.
        if (tile == null) {
            return;
        }
        // Resolved once and reused for the content description, subtitle and state description.
        final String stateString = getString(state.description);

        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_tunnel_status));
        tile.setLabel(getString(R.string.app_name));
        switch (state.phase) {
            case ACTIVE:
                tile.setState(Tile.STATE_ACTIVE);
                break;
            case INACTIVE:
                tile.setState(Tile.STATE_INACTIVE);
                break;
            case UNAVAILABLE:
                tile.setState(Tile.STATE_UNAVAILABLE);
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        tile.setContentDescription(
            getString(R.string.quick_tile_content_description, stateString)
        );
        // setSubtitle exists only from API 29 and setStateDescription only from API 30, so older
        // devices get the content description alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.setSubtitle(stateString);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            tile.setStateDescription(stateString);
        }
        // None of the setters above show until updateTile is called.
        tile.updateTile();
    }

    public final void refreshTile() {
        QuickTilePresentation tileState;
        TunServiceStatus serviceState = FlowUtilsKt.currentTunStatus();
        // Mirrors the cases in onClick, so the label always names what a tap will do. A STOPPED
        // service with a RECOVERY failure reads "open app", and STARTING becomes UNAVAILABLE with
        // the "connecting" text.
        switch (serviceState.phase) {
            case STOPPED:
                tileState = new QuickTilePresentation(TileState.INACTIVE,
                        serviceState.failure == VpnErrorType.RECOVERY ? R.string.quick_tile_open_app : R.string.quick_tile_connect);
                break;
            case STARTING:
                tileState = new QuickTilePresentation(TileState.UNAVAILABLE, R.string.quick_tile_connecting);
                break;
            case RUNNING:
                tileState = new QuickTilePresentation(TileState.ACTIVE, R.string.quick_tile_connected);
                break;
            case STOPPING:
                tileState = new QuickTilePresentation(TileState.UNAVAILABLE, R.string.quick_tile_disconnecting);
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        renderState(tileState);
    }
}
