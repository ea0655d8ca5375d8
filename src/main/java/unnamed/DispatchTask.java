/*
 * Runs one of five actions chosen by kind: end a reward-video controller, treat a banner load
 * timeout as a failure, notify the Flutter side of a runtime state change, apply new VPN
 * preferences, or stop an idle VPN service. The preference case does most of the work. It reads
 * the tunnel state machine and decides whether the change needs a tunnel restart. If it does, it
 * stops the bridge, applies the preferences, rebuilds the tunnel and restarts the network monitor,
 * posting status updates to the main thread along the way.
 */
package unnamed;

import android.app.Service;
import android.net.Network;
import android.os.Handler;

import bridge.Bridge;

import com.eldelio.app.R;
import com.eldelio.client.MainActivity;
import com.eldelio.client.TunService;

import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;

/**
 * A single Runnable type that dispatches on kind to one fixed call. target and argument are cast
 * per kind, so a mismatched pair throws ClassCastException when run. Kinds without a case do
 * nothing.
 */
public final class DispatchTask implements Runnable {
    /**
     * Selects the action in run. Cases exist for 9, 13, 14, 15 and 21.
     */
    public final byte kind;
    public final Object target;
    public final Object argument;

    public DispatchTask(Object target, Object argument, byte kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void run() {
        switch (kind) {
            case 13:
                RewardVideoLoader loader = (RewardVideoLoader) target;
                RewardVideoController controller = (RewardVideoController) argument;
                // Calling getClass on the loader makes a null target throw NullPointerException
                // before the controller is touched.
                loader.getClass();
                // The controller finishes with "dismissed" only while it is still PLAYING and not
                // yet finished, and with "closed" in every other state.
                controller.finish(
                        controller.state.value == AdState.PLAYING && !controller.finished ? "dismissed" : "closed"
                );
                break;
            case 21:
                // The banner's load timeout counts as a load failure.
                ((BannerPlatformView) target).onLoadFailed((com.anythink.banner.api.ATBannerView) argument);
                break;
            case 9:
                MainActivity activity = (MainActivity) target;
                MethodChannel channel = (MethodChannel) argument;
                // The channel call is skipped once the activity's destroyed flag is set.
                if (!activity.destroyed.get()) {
                    channel.invokeMethod("runtimeStateChanged", null);
                }
                break;


            case 14: {
                PreferenceRequest callback = (PreferenceRequest) target;
                String preferences = callback.preferences;
                TunService service = (TunService) argument;
                Handler mainHandler = service.mainHandler;
                StateMachine state = TunService.state;
                Throwable finalErr;
                applyFailed:
                {
                    Long generation;
                    try {
                        // A null running generation means no tunnel is running. In that case
                        // preferences are saved only when the machine is STOPPED, and any other
                        // state is rejected with a failure telling the caller to retry later.
                        generation = state.getRunningGeneration();
                        ConnectionState currentState = state.getState();

                        String existingPrefs;
                        if (generation == null) {
                            if (currentState != ConnectionState.STOPPED) {
                                callback.complete(new FailureResult(new IllegalStateException("VPN 正在切换状态，稍后再试")));
                                return;
                            }
                            existingPrefs = null;
                        } else {
                            // While a tunnel runs, the bridge's current preferences are the
                            // baseline for deciding whether a restart is needed.
                            existingPrefs = Bridge.preferences();
                        }

                        boolean effectiveChange = false;
                        if (existingPrefs != null) {
                            String packageName = service.getPackageName();
                            JSONObject next = new JSONObject(existingPrefs);
                            JSONObject current = new JSONObject(preferences);

                            // Compare settings
                            boolean lanChanged = next.getBoolean("lan_sharing_enabled") != current.getBoolean("lan_sharing_enabled");
                            // Only a change in the LAN-sharing flag or in the per-app settings
                            // parsed for this package counts as effective. Any other difference is
                            // saved without restarting the tunnel.
                            effectiveChange = lanChanged
                                    || !SharedHelpers.parsePerAppSettings(next, packageName).equals(SharedHelpers.parsePerAppSettings(current, packageName));
                        }

                        // With no running tunnel, or with no effective change, the preferences are
                        // stored directly and the bridge's result completes the callback. With no
                        // tunnel, the idle service is also scheduled to stop.
                        if (generation == null || !effectiveChange) {
                            callback.complete(Bridge.setPreferences(preferences));
                            if (generation == null) service.scheduleStopSelf(null);
                            return;
                        }

                        // The monitor for this generation is stopped first, then a RUNNING status
                        // carrying the applying-rules message is posted to the main thread.
                        service.stopNetworkMonitor(generation);
                        mainHandler.post(new BackgroundTask(service, generation, ConnectionState.RUNNING, R.string.vpn_status_applying_rules, (byte) 1));
                    } catch (Throwable e) {
                        finalErr = e;
                        break applyFailed;
                    }

                    // Restart the tunnel with the new rules
                    Throwable pendingError;
                    try {
                        Object stopResult;
                        // The stop outcome is captured as a value and rethrown if it failed, so a
                        // stop failure takes the same error path as the later restart steps.
                        try {
                            Bridge.stop();
                            stopResult = UnitValue.INSTANCE;
                        } catch (Throwable e) {
                            stopResult = new FailureResult(e);
                        }
                        Throwable stopError = FailureResult.exceptionOrNull(stopResult);
                        if (stopError != null) {
                            throw stopError;
                        }
                        Bridge.setPreferences(preferences);

                        // If the generation stopped in the meantime, the tunnel is not rebuilt and
                        // the callback receives the bridge status instead.
                        if (!state.isRunning(generation)) {
                            callback.complete(Bridge.status());
                            return;
                        }

                        String currentPrefs = Bridge.preferences();
                        // The tunnel is rebuilt from the preferences the bridge now reports, not
                        // from the raw input string.
                        Network network = service.establishTunnel(currentPrefs);

                        Throwable launchError = null;
                        try {
                            // When the monitor starts, a RUNNING status without a message is
                            // posted to replace the applying-rules one. If starting throws, the
                            // monitor for this generation is stopped before the error is rethrown.
                            boolean launched = service.startNetworkMonitor(generation, network);
                            if (launched) {
                                mainHandler.post(new BackgroundTask(service, generation, ConnectionState.RUNNING, null, (byte) 1));
                            }
                        } catch (Throwable e) {
                            launchError = e;
                            service.stopNetworkMonitor(generation);
                        }

                        if (launchError != null) {
                            throw launchError;
                        }
                        callback.complete(Bridge.status());
                        return;
                    } catch (Throwable e) {
                        pendingError = e;
                    }

                    try {
                        // A restart failure completes the callback with the error, then stops the
                        // service for this generation with the error message, or a fixed fallback
                        // text when the message is null.
                        callback.complete(new FailureResult(pendingError));
                        String msg = pendingError.getMessage();
                        TunService.stop(service, false, msg != null ? msg : "应用规则更新失败", generation, 12);
                        return;
                    } catch (Throwable e) {
                        finalErr = e;
                    }
                }
                // Reached when reading the state, comparing preferences or the failure handling
                // itself throws. The service is scheduled to stop only if the machine is STOPPED
                // by then.
                callback.complete(new FailureResult(finalErr));
                if (state.getState() == ConnectionState.STOPPED) {
                    service.scheduleStopSelf(null);
                }
                break;
            }


            case 15: {
                TunService currentService = (TunService) target;
                Long targetGen = (Long) argument;

                // Acts only while this service is still the current one and the machine is
                // STOPPED. A null generation skips the generation check; otherwise that generation
                // must be stopped.
                if (TunService.currentService.get() == currentService && TunService.state.getState() == ConnectionState.STOPPED) {
                    if (targetGen == null || TunService.state.isStopped(targetGen)) {
                        int startId = currentService.startId;
                        // A non-positive start id stops nothing. stopSelfResult returns false when
                        // newer start requests have arrived, and the foreground notification is
                        // removed only when stopping succeeded.
                        if (startId > 0 && currentService.stopSelfResult(startId)) {
                            currentService.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                        }
                    }
                }
                break;
            }

        }
    }
}
