/*
 * Runs the device VPN tunnel as an Android foreground service, driven by one process-wide state
 * machine that every instance shares and locks. A start moves that state from STOPPED to STARTING,
 * raises its generation, puts up the foreground notification and hands a lifecycle task to a
 * single-thread runtime executor. establishTunnel builds the TUN interface and passes its file
 * descriptor to the native bridge. Stops go through stop(), which takes a transition from the
 * state machine, shuts the network monitor and queues runtime cleanup. Generation numbers travel
 * with each asynchronous step so that work left over from an older session cannot act on a newer
 * one, and listener updates are always posted to the main looper.
 */
package com.eldelio.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import bridge.Bridge;
import bridge.RuntimeStop;

import com.eldelio.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;

import unnamed.AndroidPerAppPolicy;
import unnamed.BackgroundTask;
import unnamed.ConnectionState;
import unnamed.CoreUtilsKt;
import unnamed.DispatchTask;
import unnamed.EstablishException;
import unnamed.FailureResult;
import unnamed.InstallationIdentity;
import unnamed.IntegrityCheckException;
import unnamed.MonitorProvider;
import unnamed.WorkerThreadFactory;
import unnamed.NetworkChangeCallback;
import unnamed.NetworkMonitorState;
import unnamed.NotificationHelper;
import unnamed.NotificationPresentation;
import unnamed.PackageList;
import unnamed.PayloadTask;
import unnamed.PerAppMode;
import unnamed.Preconditions;
import unnamed.PreferenceRequest;
import unnamed.PreferenceUtil;
import unnamed.VpnBuilderHelper;
import unnamed.RuntimeStopTask;
import unnamed.ServiceTask;
import unnamed.SharedHelpers;
import unnamed.StartTransition;
import unnamed.StateMachine;
import unnamed.StopTransition;
import unnamed.StringUtils;
import unnamed.SynchronizedLazy;
import unnamed.TamperDetectedException;
import unnamed.VpnErrorType;
import unnamed.VpnLifecycleTask;
import unnamed.VpnStatusTask;

public final class TunService extends VpnService {
    /**
     * Holds the instance that is currently created: onCreate sets it and onDestroy clears it only
     * by compareAndSet, so handleRevoke and onDestroy can tell a stale instance from the live one.
     */
    public static final AtomicReference currentService = new AtomicReference<>();
    /**
     * Shared by every instance and every thread; start and onStartCommand read and write its
     * fields only inside synchronized(state).
     */
    public static final StateMachine state;
    public static final CopyOnWriteArraySet listeners;
    /**
     * A single core thread makes lifecycle, runtime-stop and preference tasks run one at a time in
     * the order they are submitted.
     */
    public static final ScheduledThreadPoolExecutor runtimeExecutor;
    public static final ScheduledThreadPoolExecutor backgroundExecutor;
    public static final AtomicBoolean runtimeFlag;
    public static final AtomicLong requestIds;
    /**
     * Maps a request id to its waiting request; onStartCommand removes the entry when it handles
     * it, so each id is served at most once.
     */
    public static final ConcurrentHashMap pendingPreferenceRequests;
    public static final Semaphore requestPermits;
    /**
     * The start id of the most recent onStartCommand call, overwritten on each call.
     */
    public int startId;
    /**
     * The monitor object is built on the first getValue call, not when the service is constructed.
     */
    public final SynchronizedLazy networkMonitor;
    /**
     * Work posted here runs on the main thread, after the current call returns.
     */
    public final Handler mainHandler;

    static {
        // A fresh start in start() resets the message and the error reason to these same values.
        StateMachine initialState = new StateMachine();
        initialState.state = ConnectionState.STOPPED;
        initialState.message = "";
        initialState.errorReason = VpnErrorType.FAILED;
        state = initialState;
        listeners = new CopyOnWriteArraySet<>();
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new WorkerThreadFactory((byte) 1));
        // With this policy a cancelled scheduled task leaves the queue at once instead of staying
        // there until its delay runs out.
        executor.setRemoveOnCancelPolicy(true);
        runtimeExecutor = executor;
        ScheduledThreadPoolExecutor background = new ScheduledThreadPoolExecutor(1, new WorkerThreadFactory((byte) 2));
        background.setRemoveOnCancelPolicy(true);
        backgroundExecutor = background;
        runtimeFlag = new AtomicBoolean();
        requestIds = new AtomicLong();
        pendingPreferenceRequests = new ConcurrentHashMap<>();
        // A pool of 16 permits.
        requestPermits = new Semaphore(16);
    }

    public TunService() {
        // The provider is handed this service and is only invoked when networkMonitor is first
        // read.
        MonitorProvider provider = new MonitorProvider(this, (byte) 0);
        networkMonitor = new SynchronizedLazy(provider);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static final void handleRevoke(TunService service) {
        // A revoke that reaches an instance that is no longer current is ignored.
        if (currentService.get() != service) {
            return;
        }
        // defaults 24 sets bits 8 and 16: stopService is true and the generation check is skipped,
        // while explicit stays false, the message is kept and the kind stays REVOKED.
        stop(service, false, "VPN \u5df2\u88ab\u7cfb\u7edf\u6216\u5176\u4ed6 VPN \u5e94\u7528\u63a5\u7ba1", null, 24);
        service.superOnRevoke();
    }

    // Bits of "defaults" select the default value of a parameter instead of the passed one.
    public static void stop(TunService service, boolean explicit, String message, Long generation, int defaults) {
        // Worked value: 31 sets every bit, giving explicit true, an empty message, FAILED, a
        // stopSelf and no generation check. 22 (2|4|16) keeps the passed explicit flag but gives
        // an empty message, FAILED, no stopSelf and no generation check.
        if ((defaults & 1) != 0) {
            explicit = true;
        }
        String stopMessage = (defaults & 2) != 0 ? "" : message;
        // Bit 4 does not pick a default over a passed value: the kind is FAILED when the bit is
        // set and REVOKED when it is clear.
        VpnErrorType kind = (defaults & 4) != 0 ? VpnErrorType.FAILED : VpnErrorType.REVOKED;
        // stopService comes only from bit 8; no argument supplies it.
        boolean stopService = (defaults & 8) != 0;
        Long expected = (defaults & 0x10) != 0 ? null : generation;
        StateMachine state = TunService.state;
        StopTransition transition;
        // With a generation, the stop goes ahead only if that same session is still RUNNING. A
        // stale or early stop returns silently without notifying anyone.
        if (expected != null) {
            long expectedValue = expected;
            synchronized (state) {
                if (expectedValue == state.generation && state.state == ConnectionState.RUNNING) {
                    transition = state.beginStopping(explicit);
                } else {
                    transition = null;
                }
            }
            if (transition == null) {
                return;
            }
        } else {
            transition = state.beginStopping(explicit);
        }
        // Nothing is left to tear down, so listeners are refreshed and, if requested, the service
        // is scheduled to stop for the transition's generation.
        if (transition.alreadyStopped) {
            service.notifyListeners();
            if (stopService) {
                service.scheduleStopSelf(transition.generation);
            }
        } else if (transition.startCleanup) {
            service.stopNetworkMonitor(null);
            RuntimeStop runtimeStop;
            try {
                runtimeStop = Bridge.beginRuntimeStop();
            } catch (Throwable e) {
                runtimeStop = null;
            }
            runtimeExecutor.execute(new RuntimeStopTask(service, runtimeStop, stopMessage, transition, kind, stopService));
            service.notifyListeners();
            long stoppingGeneration = transition.generation;
            // Queued after notifyListeners on the same main-thread handler, so it runs after that
            // dispatch.
            service.mainHandler.post(new BackgroundTask(service, stoppingGeneration, ConnectionState.STOPPING, null, (byte) 1));
        }
    }

    /**
     * e must not be null, because getMessage is called on it. Integrity and tamper exceptions, and
     * any throwable whose message equals the given text, map to RECOVERY before the
     * EstablishException test. An EstablishException carrying that text therefore also maps to
     * RECOVERY.
     */
    public static VpnErrorType failureKindOf(Throwable e) {
        if (!(e instanceof IntegrityCheckException) && !(e instanceof TamperDetectedException) && !Objects.equals(e.getMessage(),
                "\u5ba2\u6237\u7aef\u5b8c\u6574\u6027\u9a8c\u8bc1\u5931\u8d25\uff0c\u8bf7\u5b89\u88c5\u5b98\u65b9\u7248\u672c")) {
            if (e instanceof EstablishException) {
                return VpnErrorType.ESTABLISH;
            }
            return VpnErrorType.FAILED;
        }
        return VpnErrorType.RECOVERY;
    }

    /**
     * The control's set-up: platform, versionName, cache directory and the preferences stored in
     * settings.json. Null when there is no versionName or cache directory.
     */
    public final String controlPayload() throws JSONException {
        String appVersion;
        try {
            // A missing package or any other failure here leaves appVersion null, the same as a
            // blank name.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            appVersion = versionName;
            // A missing or blank versionName leaves no control payload, which ends in
            // IntegrityCheckException.
            if (appVersion == null || StringUtils.isBlank(versionName)) {
                appVersion = null;
            }
        } catch (Throwable e) {
            appVersion = null;
        }
        String controlJson;
        if (appVersion != null) {
            // A blank cache path also yields null, through the check further down.
            String cacheDirectory = getCacheDir().getAbsolutePath();
            File file = new File(getFilesDir(), "settings.json");
            String settingsText;
            // A missing settings file means default preferences, not a null payload.
            if (!file.isFile()) {
                settingsText = null;
            } else {
                try {
                    FileInputStream stream = new FileInputStream(file);
                    String text;
                    try {
                        // closeFinally closes the stream and keeps e as the primary error. Any
                        // read or close failure sets settingsText to null and falls back to
                        // defaults, just like a missing file.
                        text = CoreUtilsKt.readLimitedText(stream);
                    } catch (Throwable e) {
                        CloseableKt.closeFinally(stream, e);
                        throw e;
                    }
                    stream.close();
                    settingsText = text;
                } catch (Throwable e) {
                    settingsText = null;
                }
            }
            if (!StringUtils.isBlank(appVersion) && !StringUtils.isBlank(cacheDirectory)) {
                JSONObject payload = new JSONObject().put("platform", "android").put("app_version", appVersion)
                        .put("runtime_cache_directory", cacheDirectory);
                JSONObject stored = null;
                if (settingsText != null) {
                    try {
                        // Only a JSON object under "preferences" counts. Invalid JSON, a missing
                        // key or a value of another type all fall back to the defaults.
                        Object value = new JSONObject(settingsText).opt("preferences");
                        if (value instanceof JSONObject) {
                            stored = (JSONObject) value;
                        }
                    } catch (Throwable e) {
                        stored = null;
                    }
                }
                JSONObject preferences;
                if (stored != null) {
                    Object entryValue = stored.opt("entry_node");
                    // Values of the wrong type become "" for strings and false for the flag,
                    // rather than failing the payload.
                    String entryNode = entryValue instanceof String ? (String) entryValue : null;
                    if (entryNode == null) {
                        entryNode = "";
                    }
                    Object hostValue = stored.opt("host_slug");
                    String hostSlug = hostValue instanceof String ? (String) hostValue : null;
                    if (hostSlug == null) {
                        hostSlug = "";
                    }
                    Object lanValue = stored.opt("lan_sharing_enabled");
                    Boolean lanSharing = lanValue instanceof Boolean ? (Boolean) lanValue : null;
                    boolean lanSharingEnabled = lanSharing != null ? lanSharing.booleanValue() : false;
                    // Each list comes back with a validity flag. Its array is still read below, in
                    // the combined size cap, even when the flag is false.
                    PackageList allowedList = PreferenceUtil.readPackageList(stored, "android_allowed_packages");
                    boolean allowedValid = allowedList.valid;
                    JSONArray allowed = allowedList.value;
                    PackageList disallowedList = PreferenceUtil.readPackageList(stored, "android_disallowed_packages");
                    JSONArray disallowed = disallowedList.value;
                    boolean disallowedValid = disallowedList.valid;
                    Object modeValue = stored.opt("android_per_app_mode");
                    String mode = modeValue instanceof String ? (String) modeValue : null;
                    // An unknown or inconsistent per-app mode falls back to global routing.
                    if (!CollectionsKt.contains(SetsKt.setOf(new String[]{"global", "whitelist", "blacklist"}), mode)
                            || Objects.equals(mode, "global") && (!allowedValid || !disallowedValid)
                            || Objects.equals(mode, "whitelist") && (!allowedValid || allowed.length() == 0)
                            || Objects.equals(mode, "blacklist") && !disallowedValid
                            || (long) allowed.length() + disallowed.length() > 10000L) {
                        // Example: mode "whitelist" with a valid but empty allowed list, an absent
                        // mode (null is not in the set), or 6000 allowed plus 5000 disallowed
                        // entries (11000 > 10000) in any mode all land here.
                        mode = null;
                    }
                    // A mode that fell back to global goes with empty package lists; a stored
                    // valid mode keeps its lists.
                    if (mode == null) {
                        allowed = new JSONArray();
                        disallowed = new JSONArray();
                        mode = "global";
                    }
                    // Built from the checked values, so the stored file never reaches the bridge
                    // unfiltered.
                    preferences = PreferenceUtil.buildPreferences(entryNode, hostSlug, lanSharingEnabled, mode, allowed, disallowed);
                } else {
                    // Without stored preferences, the same global defaults are used that a
                    // rejected mode produces.
                    preferences = PreferenceUtil.buildPreferences("", "", false, "global", new JSONArray(), new JSONArray());
                }
                controlJson = payload.put("preferences", preferences).toString();
            } else {
                controlJson = null;
            }
        } else {
            controlJson = null;
        }
        return controlJson;
    }

    /**
     * Does nothing when the bridge can already connect. Otherwise it builds the payload, fetches
     * the installation key, initialises the control and checks the bridge again. Each missing
     * piece throws IntegrityCheckException, and a failed recheck uses a different message from the
     * two earlier cases.
     */
    public final void ensureControlReady() throws JSONException {
        if (!Bridge.canConnect()) {
            String controlJson = controlPayload();
            if (controlJson == null) {
                throw new IntegrityCheckException("\u5feb\u6377\u5f00\u5173\u9700\u8981\u5148\u5728 EldeLio \u4e2d\u8fde\u63a5\u4e00\u6b21", null);
            }
            byte[] key = InstallationIdentity.defaultInstance.getInstallationIdentity(this, false);
            if (key == null) {
                throw new IntegrityCheckException("\u5feb\u6377\u5f00\u5173\u9700\u8981\u5148\u5728 EldeLio \u4e2d\u8fde\u63a5\u4e00\u6b21", null);
            }
            try {
                Bridge.initializeControl(controlJson, key);
            } finally {
                // The key is zeroed in finally, so it is wiped even when initializeControl throws.
                Arrays.fill(key, 0, key.length, (byte) 0);
            }
            if (!Bridge.canConnect()) {
                throw new IntegrityCheckException("\u5feb\u6377\u5f00\u5173\u7684\u6388\u6743\u5df2\u8fc7\u671f\uff0c\u5728 EldeLio \u4e2d\u8fde\u63a5\u4e00\u6b21\u5373\u53ef\u6062\u590d", null);
            }
        }
    }

    public final Network establishTunnel(String config) {
        try {
            VpnService.Builder builder = new VpnService.Builder();
            JSONObject object = new JSONObject(config);
            String packageName = getPackageName();
            builder.setSession("EldeLio").setMtu(1500).addAddress("172.19.0.1", 30)
                    .addAddress("fdfe:dcba:9876::1", 126);
            int allowedCount = 0;
            // Default routes for both address families send all traffic from the included apps
            // into the tunnel.
            builder.addRoute("0.0.0.0", 0).addRoute("::", 0).addDnsServer("172.19.0.2")
                    .addDnsServer("fdfe:dcba:9876::2");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                VpnBuilderHelper.disableMetered(builder);
            }
            AndroidPerAppPolicy selection = SharedHelpers.parsePerAppSettings(object, packageName);
            // In whitelist mode only the listed apps use the tunnel. allowedCount counts only
            // packages that were actually added, because missing ones throw and are skipped.
            if (selection.mode == PerAppMode.WHITELIST) {
                for (String app : (List<String>) selection.packages) {
                    try {
                        builder.addAllowedApplication(app);
                        allowedCount++;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Uninstalled apps are skipped.
                    }
                }
                // When none of the selected apps is installed, no tunnel is established.
                if (allowedCount <= 0) {
                    Preconditions.throwIllegalStateMessage("\u6240\u9009\u5e94\u7528\u5df2\u5378\u8f7d\uff0c\u91cd\u65b0\u9009\u62e9\u5373\u53ef");
                    return null;
                }
            } else {
                // In global and blacklist mode this app's own package is always excluded, in
                // addition to the selected ones.
                builder.addDisallowedApplication(packageName);
                for (String app : (List<String>) selection.packages) {
                    try {
                        builder.addDisallowedApplication(app);
                    } catch (PackageManager.NameNotFoundException e) {
                        // Uninstalled apps are skipped.
                    }
                }
            }
            // establish returns null when the app is not, or no longer, prepared as the VPN app;
            // that case becomes an EstablishException.
            ParcelFileDescriptor descriptor = builder.establish();
            if (descriptor == null) {
                throw new EstablishException("\u65e0\u6cd5\u5efa\u7acb Android VPN");
            }
            Network activeNetwork;
            try {
                // The active network is read before the descriptor goes to the bridge and is
                // returned to the caller. If either step throws, the descriptor is closed and the
                // error is rethrown.
                activeNetwork = getSystemService(ConnectivityManager.class).getActiveNetwork();
                Bridge.connect(descriptor.getFd());
            } catch (Throwable e) {
                CloseableKt.closeFinally(descriptor, e);
                throw e;
            }
            descriptor.close();
            return activeNetwork;
        } catch (Throwable thrown) {
            // Rethrows checked and unchecked throwables alike, unwrapped; the throw statement only
            // satisfies the compiler.
            throw sneakyThrow(thrown);
        }
    }

    public final void scheduleStopSelf(Long generation) {
        // generation may be null, as in onStartCommand; the task runs later on the main thread.
        DispatchTask task = new DispatchTask(this, generation, (byte) 15);
        mainHandler.post(task);
    }

    public final Notification buildNotification(ConnectionState status, Integer textOverride) {
        Context context = this;
        Notification.Builder builder = new Notification.Builder(context, "eldelio");
        // Ordinals 1 and 2 get a stop action labelled cancel or disconnect. Ordinals 0 and 3 show
        // only a status text.
        int ordinal = status.ordinal();
        NotificationPresentation spec;
        if (ordinal == 0) {
            spec = new NotificationPresentation(null, R.string.vpn_status_disconnected);
        } else if (ordinal == 1) {
            spec = new NotificationPresentation(R.string.vpn_action_cancel, R.string.vpn_status_connecting);
        } else if (ordinal == 2) {
            spec = new NotificationPresentation(R.string.vpn_action_disconnect, R.string.vpn_status_connected);
        } else if (ordinal == 3) {
            spec = new NotificationPresentation(null, R.string.vpn_status_disconnecting);
        } else {
            throw new NoWhenBranchMatchedException();
        }
        // NEW_TASK | CLEAR_TOP | SINGLE_TOP, pending intent UPDATE_CURRENT | IMMUTABLE
        PendingIntent activity = PendingIntent.getActivity(context, 1, new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(textOverride != null ? textOverride.intValue() : spec.status))
                .setSmallIcon(R.drawable.ic_tunnel_status).setContentIntent(activity).setOngoing(true)
                .setCategory("service").setColor(context.getColor(R.color.ic_launcher_background)).setVisibility(Notification.VISIBILITY_PRIVATE)
                .setLocalOnly(true).setOnlyAlertOnce(true).setShowWhen(false);
        Integer actionRes = spec.action;
        if (actionRes != null) {
            int actionText = actionRes.intValue();
            // The action sends "com.eldelio.STOP" back to this service, and onStartCommand turns
            // that into stop with defaults 31.
            PendingIntent service = PendingIntent.getService(context, 2,
                    new Intent(context, TunService.class).setAction("com.eldelio.STOP"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(new Notification.Action.Builder(Icon.createWithResource(context, R.drawable.ic_stop_tunnel),
                    context.getString(actionText), service).build());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            NotificationHelper.applyForegroundServiceBehavior(builder);
        }
        return builder.build();
    }

    public final void notifyListeners() {
        // Dispatch is always posted, even from the main thread, so listeners never run inside the
        // caller's lock or call stack.
        ServiceTask dispatch = new ServiceTask((byte) 0);
        mainHandler.post(dispatch);
    }

    public final void start() {
        StateMachine state = TunService.state;
        StartTransition transition;
        // The check and the transition happen under one lock, so concurrent starts cannot both
        // leave STOPPED. Only an actual start raises the generation, and a start that arrives
        // during STOPPING is remembered as restartRequested.
        synchronized (state) {
            ConnectionState status = state.state;
            if (status != ConnectionState.STOPPED) {
                if (status == ConnectionState.STOPPING) {
                    state.restartRequested = true;
                }
                transition = new StartTransition(state.generation, false, status);
            } else {
                state.restartRequested = false;
                long generation = state.generation += 1L;
                ConnectionState starting = state.state = ConnectionState.STARTING;
                state.message = "";
                state.errorReason = VpnErrorType.FAILED;
                transition = new StartTransition(generation, true, starting);
            }
        }
        // Called outside the lock, so the posted dispatch sees the state as already committed.
        notifyListeners();
        if (!transition.started) {
            int ordinal = transition.status.ordinal();
            // Ordinal 0 cannot reach this branch, because status was not STOPPED; if it does, that
            // is reported as an error.
            if (ordinal == 0) {
                throw new IllegalStateException("invalid non-starting transition: " + transition.status);
            }
            // Ordinals 1 and 2 need nothing more. Ordinal 3 puts the service back in the
            // foreground, showing the STARTING notification, for the restart that was just
            // requested.
            if (ordinal != 1 && ordinal != 2) {
                if (ordinal != 3) {
                    throw new NoWhenBranchMatchedException();
                }
                Throwable error = null;
                try {
                    // Android requires a service started with startForegroundService to call
                    // startForeground promptly; the failure is caught so it can be recorded
                    // instead.
                    startForeground(1, buildNotification(ConnectionState.STARTING, null));
                } catch (Throwable e) {
                    error = e;
                }
                if (error != null) {
                    long generation = transition.generation;
                    String message = error.getMessage();
                    if (message == null) {
                        message = "\u65e0\u6cd5\u542f\u52a8 VPN \u524d\u53f0\u670d\u52a1";
                    }
                    synchronized (state) {
                        // The failure is recorded only if no newer start took over and the tunnel
                        // is stopping or stopped; clearing restartRequested cancels the requested
                        // restart.
                        if (generation == state.generation) {
                            ConnectionState status = state.state;
                            if (status == ConnectionState.STOPPING || status == ConnectionState.STOPPED) {
                                state.restartRequested = false;
                                state.message = message;
                                state.errorReason = VpnErrorType.FAILED;
                            }
                        }
                    }
                    notifyListeners();
                }
            }
        } else {
            long generation = transition.generation;
            Throwable error = null;
            try {
                startForeground(1, buildNotification(ConnectionState.STARTING, null));
            } catch (Throwable e) {
                error = e;
            }
            if (error != null) {
                String message = error.getMessage();
                // markStartFailed reports whether the service should stop itself for this
                // generation.
                boolean shouldStop = state.markStartFailed(generation,
                        message == null ? "\u65e0\u6cd5\u542f\u52a8 VPN \u524d\u53f0\u670d\u52a1" : message, VpnErrorType.FAILED);
                notifyListeners();
                if (shouldStop) {
                    scheduleStopSelf(generation);
                }
            } else {
                try {
                    // The lifecycle task runs on the runtime thread and carries this generation,
                    // so it can see whether a later start or stop has replaced it.
                    runtimeExecutor.execute(new VpnLifecycleTask(generation, this));
                } catch (RuntimeException e) {
                    String message = e.getMessage();
                    boolean shouldStop = state.markStartFailed(generation,
                            message == null
                            ? "\u96a7\u9053\u8fd0\u884c\u65f6\u542f\u52a8\u4efb\u52a1\u63d0\u4ea4\u5931\u8d25" : message,
                            VpnErrorType.FAILED);
                    notifyListeners();
                    if (shouldStop) {
                        scheduleStopSelf(generation);
                    }
                }
            }
        }
    }

    public final boolean startNetworkMonitor(long generation, Network network) {
        NetworkMonitorState monitor = (NetworkMonitorState) networkMonitor.getValue();
        boolean started;
        // reset runs first, so a previous session's callback and schedules are cleared even when
        // this generation is no longer running and false is returned.
        synchronized (monitor.lock) {
            monitor.reset();
            if (!monitor.tunnelState.isRunning(generation)) {
                started = false;
            } else {
                // stopNetworkMonitor compares against callbackId to decide whether a
                // generation-specific stop applies.
                monitor.callbackId = generation;
                monitor.network = network;
                ConnectivityManager manager = (ConnectivityManager) monitor.connectivityProvider.invoke();
                NetworkChangeCallback callback = new NetworkChangeCallback(monitor, generation);
                monitor.networkCallback = callback;
                try {
                    manager.registerDefaultNetworkCallback(callback);
                } catch (Throwable e) {
                    // The field is cleared before rethrowing, so the monitor never keeps a
                    // callback whose registration failed.
                    monitor.networkCallback = null;
                    throw e;
                }
                TimeUnit unit = TimeUnit.SECONDS;
                // The first check runs after 2 s and then 2 s after each run ends. The slower task
                // starts at 30 s on the second scheduler, so the two never share a thread.
                monitor.statusCheckFuture = monitor.scheduler.scheduleWithFixedDelay(
                        new VpnStatusTask(monitor, generation, callback, (byte) 0), 2L, 2L, unit);
                monitor.controlSyncFuture = monitor.backgroundScheduler.scheduleWithFixedDelay(
                        new VpnStatusTask(monitor, generation, callback, (byte) 1), 30L, 30L, unit);
                started = true;
            }
        }
        return started;
    }

    public final void stopNetworkMonitor(Long generation) {
        NetworkMonitorState monitor = (NetworkMonitorState) networkMonitor.getValue();
        synchronized (monitor.lock) {
            // A stop for an older generation leaves a newer session's monitor alone, while null
            // tears it down unconditionally.
            if (generation != null) {
                long current = monitor.callbackId;
                if (generation.longValue() == current) {
                    monitor.reset();
                }
            } else {
                monitor.reset();
            }
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        Context context = this;
        // The channel must exist before the foreground
        // notification is posted with the "eldelio" id.
        NotificationChannel channel = new NotificationChannel("eldelio",
                context.getString(R.string.vpn_notification_channel_name), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(context.getString(R.string.vpn_notification_channel_description));
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setShowBadge(false);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        // The instance becomes current only after its channel exists.
        currentService.set(this);
    }

    @Override
    public final void onDestroy() {
        AtomicReference current;
        do {
            current = TunService.currentService;
            // Only the instance that is still current runs stop, here with defaults 22: explicit
            // false, an empty message, FAILED, no stopSelf and no generation check. A replaced
            // instance skips the stop and only leaves the foreground.
            if (current.compareAndSet(this, null)) {
                stop(this, false, null, null, 22);
                break;
            }
        } while (current.get() == this);
        // STOP_FOREGROUND_REMOVE also removes the notification.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        // The revoke is handled later on the main thread, not inside this callback.
        PayloadTask action = new PayloadTask(this, (byte) 14);
        mainHandler.post(action);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        this.startId = startId;
        String action = intent != null ? intent.getAction() : null;
        // Each branch may start, stop or queue work, and the return value below is then read from
        // the state as it stands after that work.
        if ("com.eldelio.START".equals(action)) {
            start();
        } else if ("com.eldelio.STOP".equals(action)) {
            // defaults 31 means an explicit stop with an empty message, kind FAILED, stopSelf
            // requested and no generation check.
            stop(this, false, null, null, 31);
        } else if ("com.eldelio.SET_PREFERENCES".equals(action)) {
            PreferenceRequest request = (PreferenceRequest) pendingPreferenceRequests.remove(
                    Long.valueOf(intent.getLongExtra("preference_request_id", 0L)));
            // For an unknown id, an idle service is told to stop so it does not linger without a
            // tunnel.
            if (request == null) {
                if (TunService.state.getState() == ConnectionState.STOPPED) {
                    scheduleStopSelf(null);
                }
            } else {
                try {
                    runtimeExecutor.execute(new DispatchTask(request, this, (byte) 14));
                } catch (RuntimeException e) {
                    // When the runtime executor rejects the task, the request is completed with
                    // the failure so its caller is not left waiting.
                    request.complete(new FailureResult(e));
                    if (TunService.state.getState() == ConnectionState.STOPPED) {
                        scheduleStopSelf(null);
                    }
                }
            }
        } else {
            boolean started = false;
            // Started by the system (always-on VPN) without an explicit action.
            if (intent == null || Objects.equals(intent.getAction(), "android.net.VpnService")) {
                Intent prepareIntent = null;
                boolean prepareFailed = false;
                try {
                    // prepare returns null only when this app already holds VPN consent. Starting
                    // without that consent, or after prepare throws, is skipped.
                    prepareIntent = VpnService.prepare(this);
                } catch (Throwable e) {
                    prepareFailed = true;
                }
                if (!prepareFailed && prepareIntent == null) {
                    start();
                    started = true;
                }
            }
            if (!started && TunService.state.getState() == ConnectionState.STOPPED) {
                scheduleStopSelf(null);
            }
        }
        StateMachine state = TunService.state;
        int result;
        // Read under the lock so the three values are consistent. Example: STOPPING with
        // restartRequested true returns START_STICKY, so the system recreates the service if it is
        // killed before the restart.
        synchronized (state) {
            ConnectionState status = state.state;
            result = status == ConnectionState.STARTING || status == ConnectionState.RUNNING || state.restartRequested
                    ? START_STICKY : START_NOT_STICKY;
        }
        return result;
    }

    /**
     * Erasure turns the cast to T into a no-op, so any throwable leaves unwrapped even though it
     * is not declared.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Lets the static handleRevoke reach VpnService.onRevoke, which this class overrides to only
     * post a task.
     */
    private void superOnRevoke() {
        super.onRevoke();
    }
}
