/*
 * Runs one update MethodCall against an UpdateManager and answers through a OnceResult. It reads
 * url and version from a Map argument, then branches on the method name. start and restart begin a
 * download and cancel clears old updates. install checks the stored preferences and the download
 * state, then hands the downloaded file's Uri to a BackgroundTask on the UI thread. Any other
 * method reports the download state. Replies are response maps or error messages, and none is sent
 * once the manager's closed flag is set.
 */
package unnamed;

import android.content.SharedPreferences;
import android.net.Uri;

import io.flutter.plugin.common.MethodCall;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

public final class UpdateInvoker implements Function0<Object> {
    public final MethodCall call;
    public final UpdateManager manager;
    public final OnceResult result;
    public final long sequence;

    public UpdateInvoker(MethodCall call, UpdateManager manager, OnceResult result, long sequence) {
        this.call = call;
        this.manager = manager;
        this.result = result;
        this.sequence = sequence;
    }

    @Override
    public final Object invoke() {
        Object response;
        MethodCall methodCall = call;
        UpdateManager updateManager = manager;
        AtomicBoolean closed = updateManager.closed;
        SharedPreferences sharedPreferences = updateManager.prefs;
        OnceResult onceResult = result;
        long id = sequence;
        UnitValue unit = UnitValue.INSTANCE;
        try {
            Object arguments = methodCall.arguments;
            // Arguments that are not a Map, null included, become an empty map, so url and version
            // then both fall back to the empty string.
            Map map = arguments instanceof Map ? (Map) arguments : null;
            if (map == null) {
                map = MapsKt.emptyMap();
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
                // Both names go through startDownload; only restart passes true as its third
                // argument.
                response = updateManager.startDownload(url, version, Objects.equals(methodCall.method, "restart"));
            } else if (Objects.equals(methodCall.method, "cancel")) {
                // Cancel removes old updates first, then answers with the download state queried
                // for this url and version.
                updateManager.clearOldUpdates();
                response = updateManager.queryDownloadState(url, version);
            } else if (Objects.equals(methodCall.method, "install")) {
                // Install goes ahead only if the stored url and version match this call and the
                // download state is "ready". Each failed check throws an InternalRuntimeException whose
                // message reaches the caller.
                if (!Objects.equals(sharedPreferences.getString("url", null), url) || !Objects.equals(sharedPreferences.getString("version", null), version)) {
                    throw new InternalRuntimeException("发布信息已改变，请重新下载。");
                }
                if (!Objects.equals(updateManager.queryDownloadState(url, version).get("state"), "ready")) {
                    throw new InternalRuntimeException("安装包已失效，请重新下载。");
                }
                // A missing stored id reads as -1, which is passed to getUriForDownloadedFile
                // unchanged.
                Uri uriForDownloadedFile = updateManager.downloadManager.getUriForDownloadedFile(sharedPreferences.getLong("id", -1L));
                if (uriForDownloadedFile == null) {
                    throw new InternalRuntimeException("安装包尚未下载完成，请重新下载。");
                }
                // Install is answered by the BackgroundTask, which receives the result and
                // sequence; invoke returns here without replying or checking closed.
                updateManager.activity.runOnUiThread(new BackgroundTask(updateManager, onceResult, id, uriForDownloadedFile));
                return unit;
            } else {
                // Methods other than start, restart, cancel or install only query the current
                // state.
                response = updateManager.queryDownloadState(url, version);
            }
            // Once the bridge is closed, nothing is answered from here, on success or on error.
            if (closed.get()) {
                return unit;
            }
            onceResult.succeed((Map) response);
            return unit;
        } catch (Exception e) {
            if (closed.get()) {
                return unit;
            }
            // Only InternalRuntimeException messages are passed on. Any other exception gets a generic
            // retry message.
            onceResult.fail(e instanceof InternalRuntimeException ? e.getMessage() : "更新操作未完成，请重试或前往官网下载。");
            return unit;
        }
    }
}
