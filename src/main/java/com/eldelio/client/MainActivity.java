/*
 * Hosts the Flutter UI and bridges it to the native VPN runtime, the TunService and the splash,
 * rewarded and banner ads. configureFlutterEngine wires the shell channel, two ad channels and a
 * banner view factory, and it subscribes a status listener to TunService. Dart calls arrive in
 * handleCall by name: some are answered inline, the others run on one of three single-thread
 * executors through dispatch/submit, and failures become error codes in replyError. Connect keeps
 * its MethodChannel result in pendingConnect until VPN consent returns in onActivityResult. The
 * lifecycle callbacks keep the visibility, splash and reward state held by AppState up to date,
 * and onDestroy detaches and drains all of it.
 */
package com.eldelio.client;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import bridge.Bridge;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.AbstractCollection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.TypeIntrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.jvm.internal.markers.KMutableMap;

import org.json.JSONObject;

import unnamed.CallRegistry;
import unnamed.MapUtils;
import unnamed.RewardSession;
import unnamed.CancelQueue;
import unnamed.ChannelHandler;
import unnamed.CancelAction;
import unnamed.BannerViewFactory;
import unnamed.StateException;
import unnamed.UpdateManager;
import unnamed.DispatchedAction;
import unnamed.ServiceTask;
import unnamed.BridgeAction;
import unnamed.RewardVideoController;
import unnamed.ConnectionStatusTask;
import unnamed.MapEntry;
import unnamed.StringUtils;
import unnamed.RewardVideoLoader;
import unnamed.PreferenceUpdateTask;
import unnamed.OnceResult;
import unnamed.DispatchRunnable;
import unnamed.VpnErrorType;
import unnamed.SplashExitListener;
import unnamed.InstalledAppsTask;
import unnamed.ConnectionState;
import unnamed.NamedThreadFactory;
import unnamed.TunServiceStatus;
import unnamed.FlowUtilsKt;
import unnamed.PayloadTask;
import unnamed.PendingConnect;
import unnamed.SplashAdController;
import unnamed.SharedHelpers;
import unnamed.Preconditions;
import unnamed.ClearKeyCallback;
import unnamed.AdMethodCallHandler;
import unnamed.BridgeFunction;
import unnamed.ObservableState;
import unnamed.StatusSupplier;
import unnamed.TamperDetectedException;
import unnamed.AdDisplayStatus;
import unnamed.AppState;
import unnamed.HttpUrlValidator;
import unnamed.JobState;
import unnamed.RuntimeResponse;

public final class MainActivity extends FlutterActivity {
    public static final int initialValue = 0;
    /**
     * Request code shared by connect's startActivityForResult and onActivityResult to recognise
     * the VPN consent answer.
     */
    private static final int VPN_PERMISSION_REQUEST = 7001;
    private static final String TAG = "EldeLioBridge";
    public final String CHANNEL = "com.eldelio.client/shell";
    public UpdateManager updateManager;
    /**
     * Each executor has one thread and runs its tasks in order, so runtime work, status queries
     * and the app catalog never queue behind each other. They are shut down in onDestroy.
     */
    public final ExecutorService runtimeExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("eldelio-runtime-bridge"));
    public final ExecutorService statusExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("eldelio-status-bridge"));
    public final ExecutorService catalogExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("eldelio-app-catalog"));
    /**
     * Set only at the end of onDestroy; requestNotificationPermission checks it so no prompt is
     * raised after teardown.
     */
    public final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Registered in the static TunService.listeners and built with this activity, so it must be
     * removed on reconfigure and on destroy or the list would keep the activity reachable.
     */
    public BridgeFunction statusListener;
    // 等待 VPN 授权结果的 connect 调用；Activity 销毁时释放。
    public PendingConnect pendingConnect;
    /**
     * Collects ad and visibility state that the lifecycle callbacks below update; the ad channels
     * and banner factory share it.
     */
    public final AppState controller = new AppState(this);
    /**
     * True between onResume and onPause.
     */
    public boolean foreground;

    // 把 TunService 当前状态合并进运行时返回的 connection 对象。
    public static RuntimeResponse applyServiceState(JSONObject object) {
        // Works on the map copy of the runtime JSON, then overlays the live service state on its
        // "connection" entry. Example: phase ordinal 2, runtime state "stopped", runtime
        // last_error present, empty service error gives state "stopping", last_error kept and
        // failure "failed".
        LinkedHashMap map = SharedHelpers.jsonObjectToMap(object);
        Object connection = map.get("connection");
        // Only a map-shaped connection is merged. Anything else fails the call instead of giving a
        // response.
        if (connection instanceof Map && (!(connection instanceof KMappedMarker) || connection instanceof KMutableMap)) {
            // The instanceof check above ensures the value is a mutable map, so the put and remove
            // calls below can change it.
            Map status = TypeIntrinsics.asMutableMap(connection);
            // One status snapshot supplies phase, error and failure, so the three fields come from
            // the same moment.
            TunServiceStatus serviceStatus = FlowUtilsKt.currentTunStatus();
            ConnectionState state = serviceStatus.phase;
            String error = serviceStatus.error;
            VpnErrorType failure = serviceStatus.failure;
            // Ordinal 0 forces "stopped"; ordinals 1 and 3 copy the phase's own value and drop any
            // runtime last_error; ordinal 2 only turns a runtime "stopped" into "stopping" and
            // otherwise keeps the runtime's state.
            switch (state.ordinal()) {
                case 0:
                    status.put("state", "stopped");
                    break;
                case 1:
                case 3:
                    status.put("state", state.value);
                    status.remove("last_error");
                    break;
                case 2:
                    if ("stopped".equals(status.get("state"))) {
                        status.put("state", "stopping");
                    }
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            // A non-empty service error overrides the runtime error and labels the failure.
            // Without one, a runtime last_error that survived the switch is labelled "failed".
            if (error.length() > 0) {
                status.put("last_error", error);
                status.put("failure", failure.label);
            } else if (status.containsKey("last_error")) {
                status.put("failure", "failed");
            }
            map.put("connection", status);
            return new RuntimeResponse(map);
        }
        // Reached only when "connection" is missing or not a mutable map.
        Preconditions.throwIllegalStateMessage("runtime connection must be an object");
        return null;
    }

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // The update manager gets its own handle on the engine's messenger; onDestroy closes it
        // and fails its pending replies.
        updateManager = new UpdateManager(this, Objects.requireNonNull(flutterEngine.getDartExecutor().getBinaryMessenger()), new InstalledAppsTask(this, (byte) 0));
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        // Both ad channels are stored on the controller so onDestroy can detach their handlers.
        MethodChannel splashChannel = new MethodChannel(messenger, "com.eldelio.client/taku_splash");
        splashChannel.setMethodCallHandler(new AdMethodCallHandler(controller));
        controller.splashChannel = splashChannel;
        MethodChannel rewardedChannel = new MethodChannel(messenger, "com.eldelio.client/taku_rewarded");
        rewardedChannel.setMethodCallHandler(new AdMethodCallHandler(controller, rewardedChannel));
        controller.rewardedChannel = rewardedChannel;
        // The banner factory receives the shared shell visibility state, so banners can follow
        // onStart/onStop.
        flutterEngine.getPlatformViewsController().getRegistry()
                .registerViewFactory("com.eldelio.client/taku_banner", new BannerViewFactory(controller.activity, messenger, controller.shellVisibility));
        MethodChannel methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
        // A reconfigured engine would otherwise add a second listener; removing the old one keeps
        // one listener per activity.
        BridgeFunction previous = statusListener;
        if (previous != null) {
            TunService.listeners.remove(previous);
        }
        BridgeFunction listener = new BridgeFunction(this, methodChannel, (byte) 2);
        TunService.listeners.add(listener);
        statusListener = listener;
        methodChannel.setMethodCallHandler(new ChannelHandler(this, (byte) 7));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // On Android 12 and later the splash exit listener is attached before super.onCreate runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSplashScreen().setOnExitAnimationListener(new SplashExitListener());
        }
        super.onCreate(savedInstanceState);
        // Only a fresh launcher start keeps the splash and arms its timeout; any other intent or a
        // recreated activity finishes the splash at once.
        if (savedInstanceState == null) {
            Intent launchIntent = getIntent();
            boolean launcherStart = Intent.ACTION_MAIN.equals(launchIntent.getAction())
                    && launchIntent.hasCategory(Intent.CATEGORY_LAUNCHER);
            if (launcherStart) {
                controller.splashController.startTimeout();
            } else {
                controller.splashController.finish();
            }
        } else {
            controller.splashController.finish();
        }
        // Queued on the single runtime thread, so any runtime task submitted later runs after it.
        runtimeExecutor.execute(new PayloadTask(this, (byte) 7));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // When the service reports a running generation, compareAndSet lets only the call that
        // flips runtimeFlag from false to true queue a ServiceTask, so repeated resumes do not
        // queue duplicates.
        Long runningGeneration = TunService.state.getRunningGeneration();
        if (runningGeneration != null
                && TunService.runtimeFlag.compareAndSet(false, true)) {
            TunService.backgroundExecutor.execute(new ServiceTask((byte) 1));
        }
        foreground = true;
        controller.resumed = true;
        SplashAdController splash = controller.splashController;
        JobState state = splash.state;
        state.resumed = true;
        // A splash whose ad was clicked (handled), then interrupted by onPause and not yet finished
        // is finished instead of shown again. The interrupted (cancelled) flag is reset either way,
        // so it applies to one resume only.
        boolean interruptedDisplay = state.handled && state.cancelled && !state.isFinished();
        state.cancelled = false;
        // A deadline of 0 means none was set. Otherwise the splash is shown only before it; for
        // example deadline 5000 with elapsedRealtime 6000 finishes the splash instead.
        if (!interruptedDisplay && (splash.deadline == 0L || SystemClock.elapsedRealtime() < splash.deadline)) {
            splash.tryShow(controller.activity);
        } else {
            splash.finish();
        }
        // Runs after the splash decision, so the controller sees the resumed flag already set.
        controller.onShellResumed();
        controller.updateVisibility();
    }

    @Override
    public final void onPause() {
        // Flags are cleared before super.onPause so updateVisibility already sees the activity as
        // not resumed.
        foreground = false;
        controller.resumed = false;
        JobState state = controller.splashController.state;
        state.resumed = false;
        AdDisplayStatus status = state.status;
        // Marks a requested or displayed splash as interrupted; onResume reads this together with
        // the handled flag.
        if (status == AdDisplayStatus.SHOW_REQUESTED || status == AdDisplayStatus.DISPLAYED) {
            state.cancelled = true;
        }
        controller.updateVisibility();
        super.onPause();
    }

    @Override
    public final void onStart() {
        super.onStart();
        controller.shellVisibility.setVisible(true);
    }

    @Override
    public final void onStop() {
        boolean rewardReady = false;
        // Window focus is cleared here too, because onWindowFocusChanged may not be delivered once
        // the activity stops.
        controller.shellVisibility.setVisible(false);
        controller.windowFocused = false;
        RewardVideoLoader loader = controller.rewardLoader;
        RewardVideoController current = loader.pendingLoad;
        // A deferred close is dropped along with its playback timeout callback so the timeout does
        // not fire while stopped.
        if (current != null && current.deferredClose) {
            current.deferredClose = false;
            current.host.mainHandler.removeCallbacks(current.playbackTimeout);
        }
        // loader.pendingLoad is read again at each step, so later checks see whatever the previous
        // step left in it.
        RewardVideoController showing = loader.pendingLoad;
        // A reward ad still on screen when the shell stops is closed as "interrupted".
        if (showing != null && showing.state.isShowing()) {
            showing.finish("interrupted");
        }
        RewardVideoController remaining = loader.pendingLoad;
        if (remaining != null) {
            RewardSession session = remaining.state;
            // rewardReady is true only when a controller remains whose session exists and is not
            // showing, such as a loaded ad waiting to be shown.
            if (session != null && !session.isShowing()) {
                rewardReady = true;
            }
        }
        controller.rewardReady = rewardReady;
        controller.onShellStopped();
        super.onStop();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        controller.windowFocused = hasFocus;
        controller.updateVisibility();
    }

    @Override
    public final void onDestroy() {
        // Set first so controller code reached during the teardown below can see the activity is
        // going away.
        controller.destroyed = true;
        ObservableState visibility = controller.shellVisibility;
        AbstractCollection listeners = visibility.listeners;
        // Closing happens once. Listeners are told only if closing changed isRunning, and they are
        // then cleared so they are not kept past this activity.
        if (!visibility.closed) {
            boolean wasActive = visibility.isRunning();
            visibility.closed = true;
            if (visibility.isRunning() != wasActive) {
                for (Function0 listener : (List<Function0>) CollectionsKt.toList(listeners)) {
                    listener.invoke();
                }
            }
            listeners.clear();
        }
        RewardVideoLoader loader = controller.rewardLoader;
        // The loader is cancelled before the current ad is finished; a showing ad ends as
        // "interrupted", any other as "closed".
        loader.cancelled = true;
        RewardVideoController current = loader.pendingLoad;
        if (current != null) {
            current.finish(current.state.isShowing() ? "interrupted" : "closed");
        }
        SplashAdController splash = controller.splashController;
        // The listener is detached before finish so that finishing does not call back into the
        // destroyed activity.
        splash.onDismissed = null;
        splash.finish();
        // Each detach is guarded so a failure in one does not skip the remaining teardown.
        try {
            MethodChannel splashChannel = controller.splashChannel;
            if (splashChannel != null) {
                splashChannel.setMethodCallHandler(null);
            }
        } catch (Throwable ignored) {
        }
        try {
            MethodChannel rewardedChannel = controller.rewardedChannel;
            if (rewardedChannel != null) {
                rewardedChannel.setMethodCallHandler(null);
            }
        } catch (Throwable ignored) {
        }
        controller.splashChannel = null;
        controller.rewardedChannel = null;
        UpdateManager manager = updateManager;
        if (manager != null) {
            // The manager is marked closed and its handler detached before draining, so new calls
            // are not accepted while pending ones are failed.
            manager.closed.set(true);
            manager.channel.setMethodCallHandler(null);
            CallRegistry calls = manager.pendingReplies;
            List pendingCalls = null;
            // Pending replies are taken and the registry closed under the lock, but they are
            // failed after leaving it, so reply callbacks never run while the lock is held. The
            // closed flag makes a second pass do nothing.
            synchronized (calls.lock) {
                if (!calls.closed) {
                    calls.closed = true;
                    pendingCalls = CollectionsKt.toList(calls.pending);
                    calls.pending.clear();
                }
            }
            if (pendingCalls != null) {
                for (OnceResult call : (List<OnceResult>) pendingCalls) {
                    call.fail("操作被中断，回到 EldeLio 后重试。");
                }
            }
            CancelQueue queue = manager.callQueue;
            synchronized (queue) {
                if (!queue.cancelled) {
                    queue.cancelled = true;
                    // Cancels once, then removes from the shared static executor's queue every
                    // task the CancelAction predicate matches for this queue.
                    CancelQueue.executor.getQueue().removeIf((new CancelAction(queue, (byte) 4))::invoke);
                }
            }
        }
        updateManager = null;
        if (statusListener != null) {
            TunService.listeners.remove(statusListener);
        }
        statusListener = null;
        // An outstanding connect gets an error reply (replyError with null gives "network") rather
        // than staying unanswered.
        PendingConnect pending = pendingConnect;
        if (pending != null) {
            // 销毁时释放仍在等待授权结果的 connect 调用。
            replyError(pending.result, null);
        }
        pendingConnect = null;
        destroyed.set(true);
        try {
            // Any failure while cancelling native control is ignored so the executors still get
            // shut down.
            Bridge.cancelControl();
        } catch (Throwable ignored) {
        }
        // shutdownNow interrupts running tasks and drops queued ones; any later submit is rejected
        // and answered by submit's catch.
        for (ExecutorService executor : new ExecutorService[]{runtimeExecutor, statusExecutor, catalogExecutor}) {
            executor.shutdownNow();
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent that is not a launcher start ends the splash; a launcher start leaves it
        // running.
        if (!(Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER))) {
            controller.splashController.finish();
        }
    }

    /**
     * Routes each shell-channel call by name. Runtime, status and catalog work go to their own
     * executors; settings, version, access, environment and web calls are answered on the calling
     * thread.
     */
    public final void handleCall(String name, Map arguments, MethodChannel.Result result) {
        switch (name) {
            case "initialize":
                dispatch(runtimeExecutor, result, new DispatchedAction(this, arguments, (byte) 0));
                break;
            case "sync":
                dispatch(runtimeExecutor, result, new BridgeAction(this, (byte) 0));
                break;
            case "status":
                dispatch(statusExecutor, result, new BridgeAction(this, (byte) 1));
                break;
            case "connect": {
                // Only one connect may wait for consent at a time; a second one is reported
                // through Preconditions.throwIllegalStateMessage instead of replacing the slot.
                if (pendingConnect != null) { Preconditions.throwIllegalStateMessage("connect while a connect is pending"); break; }
                PendingConnect pending = new PendingConnect(result);
                pendingConnect = pending;
                try {
                    Intent permission = VpnService.prepare(MainActivity.this);
                    // A null prepare result means consent is already held, so the slot is cleared
                    // before the service starts. Otherwise the answer arrives in onActivityResult
                    // under VPN_PERMISSION_REQUEST.
                    if (permission == null) {
                        // 立即清空卡槽，避免错误地卡住下次 connect。
                        pendingConnect = null;
                        startTunService(result);
                    } else {
                        // startActivityForResult 抛出时，下面的 catch 负责释放卡槽。
                        startActivityForResult(permission, VPN_PERMISSION_REQUEST);
                    }
                } catch (Throwable error) {
                    pendingConnect = null;
                    // The result is taken from the saved slot; the client sees
                    // "vpn_permission_unavailable".
                    pending.result.error("vpn_permission_unavailable", null, null);
                }
                break;
            }
            case "disconnect":
                // Stop 也具备“在途则拒绝”契约。
                if (pendingConnect != null) { Preconditions.throwIllegalStateMessage("disconnect while a connect is pending"); break; }
                try {
                    // The stop intent is sent before any reply; if the service cannot be started
                    // the client gets "network" and no STOPPING status.
                    startService(new Intent(MainActivity.this, TunService.class).setAction("com.eldelio.STOP"));
                } catch (Throwable error) {
                    replyError(result, null);
                    break;
                }
                // After the stop intent is accepted, the reply is built on the status executor as
                // a STOPPING status.
                dispatch(statusExecutor, result, new StatusSupplier(ConnectionState.STOPPING, (byte) 2));
                break;
            case "connectionStatus":
                dispatch(statusExecutor, result, new ConnectionStatusTask(arguments, this));
                break;
            case "rewardStart":
                dispatch(runtimeExecutor, result, new ConnectionStatusTask(arguments, (byte) 0));
                break;
            case "rewardStatus":
                dispatch(runtimeExecutor, result, new ConnectionStatusTask(arguments, (byte) 1));
                break;
            case "listInstalledApps":
                dispatch(catalogExecutor, result, new InstalledAppsTask(this, (byte) 1));
                break;
            case "setPreferences":
                // Uses submit directly, without the DispatchedAction wrapper that dispatch adds,
                // and hands result to PreferenceUpdateTask as well.
                submit(runtimeExecutor, result, new PreferenceUpdateTask(arguments, this, result, (byte) 0));
                break;
            case "openSystemSettings": {
                Object raw = arguments.get("destination");
                // A missing or non-string destination becomes "", which falls to the default
                // branch.
                String dest = raw instanceof String ? (String) raw : "";
                Uri packageUri = Uri.parse("package:" + getPackageName());
                Intent target;
                switch (dest) {
                    case "application": target = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri); break;
                    case "vpn": target = new Intent(Settings.ACTION_VPN_SETTINGS); break;
                    case "battery": target = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS); break;
                    case "notifications": {
                        NotificationManager nm = getSystemService(NotificationManager.class);
                        android.app.NotificationChannel channel = nm.getNotificationChannel("eldelio");
                        // The channel page is used only when app notifications are on and the
                        // "eldelio" channel exists.
                        if (nm.areNotificationsEnabled() && channel != null) {
                            target = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                                    .putExtra(Settings.EXTRA_CHANNEL_ID, "eldelio");
                            break;
                        }
                        // 通知被关闭或渠道不存在时，退回应用通知设置页。
                        target = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                        break;
                    }
                    // Unknown destinations return without opening anything or replying success.
                    default: Preconditions.throwIllegalStateMessage("Unknown system setting"); return;
                }
                // Only ActivityNotFoundException from the first page is caught; the app details
                // page is the fallback, and an error from that fallback is not caught here.
                try {
                    startActivity(target);
                } catch (ActivityNotFoundException error) {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri));
                }
                // Success is reported whichever page was opened.
                result.success(null);
                break;
            }
            case "ensureInstallationIdentity":
                dispatch(runtimeExecutor, result, new ClearKeyCallback(this));
                break;
            case "installedVersion": {
                String installed;
                try {
                    installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (Throwable error) {
                    installed = null;
                }
                // A missing, failed or blank versionName counts as absent.
                String value = installed == null || StringUtils.isBlank(installed) ? null : installed;
                if (value == null) { Preconditions.throwIllegalStateMessage("Required value was null."); break; }
                result.success(value);
                break;
            }
            case "backgroundAccess": {
                // A null prepare result means VPN consent is already held.
                boolean vpn = VpnService.prepare(this) == null;
                NotificationManager manager = getSystemService(NotificationManager.class);
                boolean notifications = false;
                // Notifications count as enabled only when app notifications are on and the
                // "eldelio" channel is either missing or not set to IMPORTANCE_NONE.
                if (manager.areNotificationsEnabled()) {
                    NotificationChannel channel = manager.getNotificationChannel("eldelio");
                    notifications = channel == null
                            || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                }
                boolean battery = getSystemService(PowerManager.class)
                        .isIgnoringBatteryOptimizations(getPackageName());
                // isBackgroundRestricted exists from Android P; earlier versions report false.
                boolean restricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        && getSystemService(ActivityManager.class).isBackgroundRestricted();
                result.success(MapUtils.mapOf(new MapEntry[]{
                        new MapEntry("vpn_ready", vpn),
                        new MapEntry("notifications_enabled", notifications),
                        new MapEntry("battery_unrestricted", battery),
                        new MapEntry("background_restricted", restricted)
                }));
                break;
            }
            case "clientEnvironment":
                result.success(MapUtils.mapOf(new MapEntry[]{
                        new MapEntry("data_directory", getApplicationContext().getFilesDir().getAbsolutePath()),
                        new MapEntry("runtime_cache_directory", getApplicationContext().getCacheDir().getAbsolutePath())
                }));
                break;
            case "openExternalWeb": {
                Object raw = arguments.get("url");
                String url = raw instanceof String ? (String) raw : null;
                // The URL must be a string that HttpUrlValidator accepts; anything else is
                // reported through Preconditions.throwIllegalStateMessage.
                if (url == null || !HttpUrlValidator.isValidUrl(url, false)) { Preconditions.throwIllegalStateMessage("URL 无效"); break; }
                Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(url).normalizeScheme())
                        .addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(web);
                // true is replied after startActivity returns; a failure to open is not caught
                // here.
                result.success(true);
                break;
            }
            default:
                // Unknown names are answered with notImplemented so the Dart side gets a defined
                // reply.
                result.notImplemented();
        }
    }

    public final void dispatch(ExecutorService executor,
                               MethodChannel.Result result,
                               Function0 action) {
        // Wraps the action together with the result and hands it to submit, which does the
        // scheduling.
        submit(executor, result, new DispatchedAction(result, action, (byte) 1));
    }

    public final void submit(ExecutorService executor,
                             MethodChannel.Result result,
                             Function0 action) {
        try {
            // Each runnable carries the result so the reply can be sent from the executor thread.
            executor.execute(new DispatchRunnable(this, action, result, (byte) 0));
        } catch (Throwable error) {
            // 执行器拒绝任务时同样按错误返回给 Dart 端。
            replyError(result, error);
        }
    }

    public final void startTunService(MethodChannel.Result result) {
        Intent service = new Intent(this, TunService.class).setAction("com.eldelio.START");
        try {
            // The START intent goes through startForegroundService; if it is refused, the client
            // gets "network" and no STARTING status.
            startForegroundService(service);
        } catch (Throwable error) {
            replyError(result, null);
            return;
        }
        // 正常路径：进入 STARTING。
        dispatch(statusExecutor, result, new StatusSupplier(ConnectionState.STARTING, (byte) 2));
        // The notification prompt comes only after the start request was accepted.
        requestNotificationPermission();
    }

    private void requestNotificationPermission() {
        // No prompt below Android 13, after destroy, or when the permission is already granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || destroyed.get() || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences prompts = getSharedPreferences("eldelio-permission-prompts", MODE_PRIVATE);
        // The stored flag limits the prompt to once while the preference keeps it set.
        if (prompts.getBoolean("notification-permission-asked", false) || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        // The flag is written before the request, so a request that throws still counts as asked.
        prompts.edit().putBoolean("notification-permission-asked", true).apply();
        try {
            // 7002 keeps this request apart from VPN_PERMISSION_REQUEST.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7002);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without a waiting connect are ignored, for example when the slot was already
        // released by onDestroy.
        if (requestCode == VPN_PERMISSION_REQUEST && pendingConnect != null) {
            PendingConnect pending = pendingConnect;
            // The slot is cleared before replying so a new connect is accepted right away.
            pendingConnect = null;
            MethodChannel.Result result = pending.result;
            if (resultCode == RESULT_OK) {
                startTunService(result);
            } else {
                // Any result other than RESULT_OK, including cancel, replies
                // "vpn_permission_denied".
                result.error("vpn_permission_denied", null, null);
            }
        }
    }

    public final void replyError(MethodChannel.Result result, Throwable error) {
        // Mapping order: TamperDetectedException and the integrity message give
        // "client_integrity", StateException gives "client_storage", and everything else,
        // including a null error, gives "network".
        if (error instanceof TamperDetectedException) {
            result.error("client_integrity", null, null);
            return;
        }
        if ("客户端完整性验证失败，请安装官方版本".equals(error != null ? error.getMessage() : null)) { result.error("client_integrity", null, null); return; }
        if (error instanceof StateException) { result.error("client_storage", null, null); return; }
        // Only debuggable builds log details; the Dart side always receives a code without a
        // message.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && error != null) {
            String detail = error.getMessage() == null ? "" : error.getMessage();
            // Runs of CR, LF and tab become one space and the text is cut to 240 characters, so
            // "a\r\nb" logs as "a b" on one line.
            detail = Pattern.compile("[\\r\\n\\t]+").matcher(detail).replaceAll(" ");
            detail = detail.substring(0, Math.min(detail.length(), 240));
            Log.w(TAG, "native_operation_failed type=" + error.getClass().getSimpleName() + " detail=" + detail);
        }
        result.error("network", null, null);
    }
}
