package unnamed;

import android.content.SharedPreferences;
import android.net.Uri;

import io.flutter.plugin.common.MethodCall;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;

/**
 * Handles one update method call. A missing or non-string "url" or "version" argument becomes an
 * empty string.
 */
public final class UpdateInvoker implements Function0<Object> {
    public final MethodCall call;
    public final UpdateManager plugin;
    public final OnceResult result;
    public final long requestId;

    public UpdateInvoker(MethodCall call, UpdateManager plugin, OnceResult result, long requestId) {
        this.call = call;
        this.plugin = plugin;
        this.result = result;
        this.requestId = requestId;
    }

    @Override
    public final Object invoke() {
        Object response;
        MethodCall methodCall = call;
        UpdateManager updateManager = plugin;
        AtomicBoolean handlerBusy = updateManager.handlerBusy;
        SharedPreferences sharedPreferences = updateManager.prefs;
        OnceResult onceResult = result;
        long id = requestId;
        UnitValue unit = UnitValue.INSTANCE;
        try {
            Object arguments = methodCall.arguments;
            // Non-map arguments are treated like an empty map, so every lookup yields null.
            Map map = arguments instanceof Map ? (Map) arguments : null;
            if (map == null) {
                map = EmptyMap.INSTANCE;
            }
            Object urlArgument = map.get("url");
            String url = urlArgument instanceof String ? (String) urlArgument : null;
            if (url == null) {
                url = "";
            }
            Object versionArgument = map.get("version");
            String version = versionArgument instanceof String ? (String) versionArgument : null;
            if (version == null) {
                version = "";
            }
            if (Objects.equals(methodCall.method, "start") || Objects.equals(methodCall.method, "restart")) {
                // "restart" takes the same path as "start", with the restart flag set.
                response = updateManager.startDownload(url, version, Equality.areEqual(methodCall.method, "restart"));
            } else if (Objects.equals(methodCall.method, "cancel")) {
                updateManager.clearPreviousDownload();
                response = updateManager.queryDownloadState(url, version);
            } else if (Objects.equals(methodCall.method, "install")) {
                // Install goes ahead only if the stored url and version match this call and the
                // download state is "ready". Each failed check throws an UpdateException whose
                // message reaches the caller.
                if (!Equality.areEqual(sharedPreferences.getString("url", null), url) || !Equality.areEqual(sharedPreferences.getString("version", null), version)) {
                    throw new UpdateException("发布信息已改变，请重新下载。");
                }
                if (!Equality.areEqual(updateManager.queryDownloadState(url, version).get("state"), "ready")) {
                    throw new UpdateException("安装包已失效，请重新下载。");
                }
                // An id of -1 is used when none was stored.
                Uri uriForDownloadedFile = updateManager.downloadManager.getUriForDownloadedFile(sharedPreferences.getLong("id", -1L));
                if (uriForDownloadedFile == null) {
                    throw new UpdateException("安装包尚未下载完成，请重新下载。");
                }
                // The install reply is sent from the UI task, so this path returns without
                // answering here.
                updateManager.activity.runOnUiThread(new UiDispatchTask(updateManager, onceResult, id, uriForDownloadedFile));
                return unit;
            } else {
                response = updateManager.queryDownloadState(url, version);
            }
            // While handlerBusy is set, nothing is answered from here, on success or on error.
            if (handlerBusy.get()) {
                return unit;
            }
            onceResult.success(response);
            return unit;
        } catch (Exception e) {
            if (handlerBusy.get()) {
                return unit;
            }
            // Only UpdateException messages are passed on. Any other exception gets a generic
            // retry message.
            onceResult.error("update", e instanceof UpdateException ? e.getMessage() : "更新操作未完成，请重试或前往官网下载。", null);
            return unit;
        }
    }
}
