package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Network;
import android.os.Handler;
import android.widget.EditText;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.util.Consumer;
import androidx.fragment.app.DefaultSpecialEffectsController;
import androidx.fragment.app.SpecialEffectsController;
import androidx.fragment.app.strictmode.FragmentStrictMode;
import androidx.fragment.app.strictmode.Violation;
import androidx.lifecycle.DispatchQueue;
import androidx.window.area.RearDisplaySessionImpl;
import androidx.window.area.WindowAreaControllerImpl;
import androidx.window.embedding.ExtensionEmbeddingBackend;
import androidx.window.layout.WindowLayoutInfo;
import androidx.window.layout.adapter.sidecar.SidecarWindowBackend;

import bridge.Bridge;

import com.dalrilor.fusion.asnp.adn.ad.ad.nativead.render.view.asnp.render.ScopeTextView;
import com.dalrilor.fusion.dw;
import com.dalrilor.fusion.pl;
import com.qksyih.fuo.R;
import com.belrenor.m4.c;
import com.belrenor.sdk.basead.ui.FullScreenATView;
import com.eldelio.client.MainActivity;
import com.eldelio.client.TunService;
import com.varbto.utils.anr.AnrHandler;
import com.varbto.utils.api.OnStaticScoreReadyListener;
import com.varbto.utils.performance.DevicePerformanceGrader;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A single Runnable type that dispatches on kind to one fixed call. target and argument are cast
 * per kind, so a mismatched pair throws ClassCastException when run. Kinds without a case fall to
 * default.
 */
public final class DispatchTask implements Runnable {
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
            case 0:
                ((AnrHandler) target).a((File) argument);
                break;
            case 1:
                DefaultSpecialEffectsController.c((DefaultSpecialEffectsController) target, (SpecialEffectsController.Operation) argument);
                break;
            case 2:
                ((DevicePerformanceGrader) target).b((OnStaticScoreReadyListener) argument);
                break;
            case 3:
                DispatchQueue.a((DispatchQueue) target, (Runnable) argument);
                break;
            case 4:
                ExtensionEmbeddingBackend.SplitListenerWrapper.a((ExtensionEmbeddingBackend.SplitListenerWrapper) target, (ArrayList) argument);
                break;
            case 5:
                FragmentStrictMode.b((FragmentStrictMode.Policy) target, (Violation) argument);
                break;
            case 6:
                FragmentStrictMode.a((String) target, (Violation) argument);
                break;
            case 7:
                ((FullScreenATView) target).a((com.belrenor.b3.d) argument);
                break;
            case 8:
                LocationManagerCompat.a((Consumer) target, (Location) argument);
                break;
            case 10:
                ResourcesCompat.FontCallback.a((ResourcesCompat.FontCallback) target, (Typeface) argument);
                break;
            case 11:
                ScopeTextView.f((ScopeTextView) target, (pl.a) argument);
                break;
            case 12:
                SidecarWindowBackend.WindowLayoutChangeCallbackWrapper.a((SidecarWindowBackend.WindowLayoutChangeCallbackWrapper) target, (WindowLayoutInfo) argument);
                break;
            case 13:
                RewardVideoLoader loader = (RewardVideoLoader) target;
                RewardVideoController controller = (RewardVideoController) argument;
                // getClass throws NullPointerException here when target is null.
                loader.getClass();
                // Reports "dismissed" only while the ad is still playing and not completed.
                // Otherwise it reports "closed".
                controller.finish(
                        controller.playState.value == AdPlayState.PLAYING && !controller.completed ? "dismissed" : "closed"
                );
                break;
            case 16:
                WindowAreaControllerImpl.RearDisplaySessionConsumer.a((WindowAreaControllerImpl.RearDisplaySessionConsumer) target, (RearDisplaySessionImpl) argument);
                break;
            case 17:
                ((c) target).g((String) argument);
                break;
            case 18:
                com.anythink.rewardvideo.a.d.c((Context) target, (String) argument);
                break;
            case 19:
                dw.j((dw) target, (EditText) argument);
                break;
            case 20:
                ((com.belrenor.m4.v) target).a((Runnable) argument);
                break;
            case 9:
                MainActivity activity = (MainActivity) target;
                MethodChannel channel = (MethodChannel) argument;
                // Nothing is sent to Flutter once the activity is destroyed.
                if (!activity.destroyed.get()) {
                    channel.invokeMethod("runtimeStateChanged", null);
                }
                break;


            // Applies a preferences string. The tunnel is restarted only when the change affects
            // routing.
            case 14: {
                PreferencesRequest callback = (PreferencesRequest) target;
                String str = callback.preferences;
                TunService service = (TunService) argument;
                Handler mainHandler = service.mainHandler;
                ServiceState state = TunService.state;
                Throwable finalErr;
                applyFailed:
                {
                    Long generation;
                    try {
                        generation = state.currentGeneration();
                        ConnectionState currentState = state.currentState();

                        String existingPrefs;
                        // With no generation, preferences are only accepted in STOPPED. Any other
                        // state fails the request and asks the caller to retry later.
                        if (generation == null) {
                            if (currentState != ConnectionState.STOPPED) {
                                callback.complete(new FailureResult(new IllegalStateException("VPN 正在切换状态，稍后再试")));
                                return;
                            }
                            existingPrefs = null;
                        } else {
                            existingPrefs = Bridge.preferences();
                        }

                        boolean effectiveChange = false;
                        // Only the LAN sharing flag and this package's routing rules count as a
                        // change. A missing flag key throws and is handled as a failure below.
                        if (existingPrefs != null) {
                            String packageName = service.getPackageName();
                            JSONObject next = new JSONObject(existingPrefs);
                            JSONObject current = new JSONObject(str);

                            // Compare settings
                            boolean lanChanged = next.getBoolean("lan_sharing_enabled") != current.getBoolean("lan_sharing_enabled");
                            effectiveChange = lanChanged
                                    || !ObjectUtils.routingRules(next, packageName).equals(ObjectUtils.routingRules(current, packageName));
                        }

                        // With no tunnel or no effective change, the preferences are stored
                        // without a restart. A stopped service is also scheduled to stop.
                        if (generation == null || !effectiveChange) {
                            callback.complete(Bridge.setPreferences(str));
                            if (generation == null) service.scheduleStop(null);
                            return;
                        }

                        // The monitor is reset before the restart so status from the old tunnel
                        // does not count for this generation.
                        service.resetMonitor(generation);
                        mainHandler.post(new StatusUpdateTask(service, generation, ConnectionState.RUNNING, R.string.vpn_status_applying_rules, (byte) 1));
                    } catch (Throwable e) {
                        finalErr = e;
                        break applyFailed;
                    }

                    // Restart the tunnel with the new rules
                    Throwable pendingError;
                    try {
                        Object stopResult;
                        try {
                            // A stop failure is rethrown, so new preferences are never set on a
                            // tunnel that failed to stop.
                            Bridge.stop();
                            stopResult = Unit.INSTANCE;
                        } catch (Throwable e) {
                            stopResult = new FailureResult(e);
                        }
                        Throwable stopError = NullChecks.exceptionOrNull(stopResult);
                        if (stopError != null) {
                            throw stopError;
                        }
                        Bridge.setPreferencesControl(str);

                        // When the generation is no longer active after the stop, the status is
                        // reported and no new tunnel is started.
                        if (!state.isActive(generation)) {
                            callback.complete(Bridge.status());
                            return;
                        }

                        String currentPrefs = Bridge.preferences();
                        Network network = service.underlyingNetwork(currentPrefs);

                        Throwable launchError = null;
                        try {
                            boolean launched = service.startTunnel(generation, network);
                            if (launched) {
                                mainHandler.post(new StatusUpdateTask(service, generation, ConnectionState.RUNNING, null, (byte) 1));
                            }
                        } catch (Throwable e) {
                            // A launch failure resets the monitor before it is reported as the
                            // pending error.
                            launchError = e;
                            service.resetMonitor(generation);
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
                        callback.complete(new FailureResult(pendingError));
                        String msg = pendingError.getMessage();
                        // Publishes the failure with its message, or a fixed fallback text, for
                        // the same generation.
                        TunService.publishState(service, false, msg != null ? msg : "应用规则更新失败", generation, 12);
                        return;
                    } catch (Throwable e) {
                        finalErr = e;
                    }
                }
                // Reached when the work before the restart throws or reporting the failure throws.
                // A stopped service is then scheduled to stop.
                callback.complete(new FailureResult(finalErr));
                if (state.currentState() == ConnectionState.STOPPED) {
                    service.scheduleStop(null);
                }
                break;
            }


            case 15: {
                TunService currentService = (TunService) target;
                Long targetGen = (Long) argument;

                // The service stops only if it is still the current instance in STOPPED and the
                // generation matches, or no generation was given.
                if (TunService.current.get() == currentService && TunService.state.currentState() == ConnectionState.STOPPED) {
                    if (targetGen == null || TunService.state.isGeneration(targetGen)) {
                        int startId = currentService.startFlags;
                        // stopSelfResult refuses when a newer start is pending. The notification
                        // is removed only once the stop is accepted.
                        if (startId > 0 && currentService.stopSelfResult(startId)) {
                            currentService.stopForeground(1);
                        }
                    }
                }
                break;
            }


            // Catches every kind without its own case, including values above 20.
            default:
                com.anythink.core.common.b.a.w.m((com.anythink.core.common.b.a.w) target,
                        (com.anythink.core.common.b.a.w.g) argument);
                break;
        }
    }
}
