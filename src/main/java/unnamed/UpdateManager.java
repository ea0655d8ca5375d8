/*
 * Manages in-app update downloads for Flutter over the update method channel, using the system
 * DownloadManager and a private SharedPreferences file that records one download's id, url and
 * version. startDownload validates the URL and reuses an active matching download unless forced.
 * Otherwise it clears old files and preferences, enqueues a request into the external updates
 * directory and records it. queryDownloadState turns that download's DownloadManager row into a
 * state map and checks a finished APK through verifyDownloadedUpdate. The preferences describe one
 * download at a time, so clearOldUpdates runs before each new enqueue.
 */
package unnamed;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.eldelio.client.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;

public final class UpdateManager {
    public long callSequence;
    public final MainActivity activity;
    public final InstalledAppsTask foregroundCheck;
    public final MethodChannel channel;
    public final CancelQueue callQueue;
    public final AtomicBoolean closed;
    public final CallRegistry pendingReplies;
    public final DownloadManager downloadManager;
    public final SharedPreferences prefs;

    public UpdateManager(MainActivity mainActivity, BinaryMessenger binaryMessenger, InstalledAppsTask installedAppsTask) {
        this.activity = mainActivity;
        this.foregroundCheck = installedAppsTask;
        // Flutter routes calls by channel name, so the Dart side must use this same name; incoming
        // calls go to ChannelHandler with kind 0.
        MethodChannel methodChannel = new MethodChannel(binaryMessenger, "com.eldelio.client/update");
        this.channel = methodChannel;
        this.callQueue = new CancelQueue();
        this.closed = new AtomicBoolean(false);
        this.pendingReplies = new CallRegistry();

        // The system service is null-checked before the cast to DownloadManager.
        Object systemService = mainActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        systemService.getClass();
        this.downloadManager = (DownloadManager) systemService;
        // MODE_PRIVATE limits the file to this app; it holds the keys id, url and version written
        // by startDownload.
        this.prefs = mainActivity.getSharedPreferences("client-update", Context.MODE_PRIVATE);
        methodChannel.setMethodCallHandler(new ChannelHandler(this, (byte) 0));
    }

    public final void clearOldUpdates() {
        // The default -1 means no recorded download; a recorded id is removed from
        // DownloadManager, which stops it if running and deletes its file.
        long downloadId = this.prefs.getLong("id", -1);
        DownloadManager downloadManager = this.downloadManager;
        if (downloadId >= 0) {
            long[] ids = {downloadId};
            downloadManager.remove(ids);
        }
        File updateDir = getUpdateDir();
        File apkFile = new File(updateDir, "client.apk");
        // A failed delete counts as an error only while the file still exists, so a missing APK
        // passes.
        if (!apkFile.delete() && apkFile.exists()) {
            throw new InternalRuntimeException("清理旧安装包失败，可以重试。");
        }

        File filesDir = this.activity.getFilesDir();
        File updatedFile = new File(filesDir, "verified-updates");
        // walkBottomUp visits children before their directory, so each directory has already been
        // emptied when its own delete runs.
        Iterator fileTreeIterator = FilesKt.walkBottomUp(updatedFile).iterator();
        // Every entry is deleted; the combined result does not stop the cleanup.
        boolean allDeleted = true;
        while (fileTreeIterator.hasNext()) {
            File file = (File) fileTreeIterator.next();
            // The same rule applies here: a failed delete counts only if the file is still there.
            if (!(file.delete() || !file.exists())) {
                allDeleted = false;
            }
        }
        // commit() writes synchronously and reports success; the preferences are cleared only
        // after the files are gone, and a false result throws.
        boolean commit = this.prefs.edit().clear().commit();
        if (commit) {
            return;
        }
        throw new InternalRuntimeException("清理旧安装包失败，可以重试。");
    }

    /**
     * Returns null for a negative id, an id DownloadManager cannot resolve, or a missing,
     * unreadable or empty APK. Otherwise the result holds the content Uri and whether the
     * archive's package name equals this app's and its versionName equals expectedVersion.
     */
    public final DownloadedPackage verifyDownloadedUpdate(long downloadId, String expectedVersion) {
        if (downloadId >= 0) {
            Object uriResult;
            try {
                // A throwing lookup is kept as a FailureResult and then treated as a null Uri.
                uriResult = this.downloadManager.getUriForDownloadedFile(downloadId);
            } catch (Throwable th) {
                uriResult = new FailureResult(th);
            }
            Uri uri = (Uri) (uriResult instanceof FailureResult ? null : uriResult);
            File updateDir = getUpdateDir();
            File file = new File(updateDir, "client.apk");
            if (uri != null && file.isFile() && file.canRead() && file.length() > 0) {
                MainActivity activity = this.activity;
                String packageName;
                String versionName;
                PackageManager packageManager = activity.getPackageManager();
                String path = file.getPath();
                // Flag 0 reads only the basic package fields. An unparsable archive gives null
                // info, leaving both names null and matchesVersion false; e.g. archive version 1.2
                // with expected 1.3 is also false.
                PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(path,
                        0);
                if (packageArchiveInfo != null) {
                    packageName = packageArchiveInfo.packageName;
                    versionName = packageArchiveInfo.versionName;
                } else {
                    packageName = null;
                    versionName = null;
                }
                String ownPackageName = activity.getPackageName();
                ownPackageName.getClass();
                boolean matchesVersion = Objects.equals(packageName, ownPackageName) && Objects.equals(versionName, expectedVersion);
                return new DownloadedPackage(matchesVersion, uri);
            }
        }
        return null;
    }

    /**
     * Throws IllegalStateException when external storage is unavailable.
     */
    public final File getUpdateDir() {
        MainActivity mainActivity = activity;
        File externalFilesDir = mainActivity.getExternalFilesDir(null);
        if (externalFilesDir != null) {
            // All update files live in an "updates" subdirectory, and the package is always named
            // client.apk.
            return new File(externalFilesDir, "updates");
        } else {
            Preconditions.throwIllegalStateMessage("Required value was null.");
            return null;
        }
    }

    /**
     * The stored url and version must both equal the arguments; a missing key reads as null and
     * matches only a null argument.
     */
    public final boolean isSameSource(String url, String version) {
        SharedPreferences sharedPreferences = this.prefs;
        boolean sameUrl = Objects.equals(sharedPreferences.getString("url", null), url);
        String versionName = sharedPreferences.getString("version", null);
        return sameUrl && Objects.equals(versionName, version);
    }

    /**
     * When force is false and a matching download is active, returns its current state map.
     * Otherwise it starts fresh and returns state waiting. Throws on an invalid URL, a directory
     * that cannot be created, or a failed preferences commit.
     */
    public final Map startDownload(String apkUrl, String apkVersion, boolean force) throws IOException {
        if (!HttpUrlValidator.isValidUrl(apkUrl, true)) {
            throw new InternalRuntimeException("下载地址无效，可以去官网下载。");
        }
        Uri uri = Uri.parse(apkUrl).normalizeScheme();
        if (!force) {
            Map queryDownloadState = queryDownloadState(apkUrl, apkVersion);
            Object state = queryDownloadState.get("state");
            // Failed and idle states fall through to a fresh download, as does any state when
            // force is true.
            Set activeStates = SetsKt.setOf(new String[]{"downloading", "waiting", "ready"});
            if (CollectionsKt.contains(activeStates, state)) {
                return queryDownloadState;
            }
        }
        // Old downloads, files and all preference keys go first, so the record written below
        // describes only the new request.
        clearOldUpdates();
        // isDirectory is checked first because mkdirs returns false when the directory already
        // exists.
        if (getUpdateDir().isDirectory() || getUpdateDir().mkdirs()) {
            File lastApkFile = new File(getUpdateDir(), "client.apk");
            // Downloads straight to updates/client.apk, keeps the notification after completion,
            // and allows metered networks but not roaming.
            DownloadManager.Request request = new DownloadManager.Request(uri).setTitle("EldeLio ".concat(apkVersion)).setDescription("正在下载新版本安装包").setMimeType("application/vnd.android.package-archive").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED).setDestinationUri(Uri.fromFile(lastApkFile)).setAllowedOverMetered(true).setAllowedOverRoaming(false);

            DownloadManager downloadManager = this.downloadManager;
            long downloadId = downloadManager.enqueue(request);
            SharedPreferences prefs = this.prefs;
            SharedPreferences.Editor edit = prefs.edit();
            edit.clear();
            edit.putLong("id", downloadId);
            edit.putString("url", apkUrl);
            edit.putString("version", apkVersion);
            // If the record cannot be committed, the download just enqueued is removed so that no
            // untracked download keeps running.
            boolean isCommit = edit.commit();
            if (!isCommit) {
                downloadManager.remove(downloadId);
                throw new InternalRuntimeException("下载没有开始，可以重试。");
            }
            // Returns a fixed waiting state instead of querying the new download.
            Map singletonMap = Collections.singletonMap("state", "waiting");

            singletonMap.getClass();
            return singletonMap;
        }
        throw new InternalRuntimeException("无法保存安装包，检查一下手机存储空间。");
    }

    /**
     * Idle means that no matching download is recorded, the query returned nothing, or
     * DownloadManager no longer knows the id.
     */
    public final Map queryDownloadState(String apkUrl, String apkVersion) throws IOException {
        Map singletonMap;
        long id = this.prefs.getLong("id", -1L);
        // A record for another url or version reads as idle; e.g. a record for version 1.2 queried
        // with 1.3.
        if (id < 0 || !isSameSource(apkUrl, apkVersion)) {
            singletonMap = Collections.singletonMap("state", "idle");
            singletonMap.getClass();
            return singletonMap;
        }
        DownloadManager.Query filterById = new DownloadManager.Query().setFilterById(new long[]{id});
        DownloadManager manager = this.downloadManager;
        Map state;
        Cursor query = manager.query(filterById);
        // A null cursor from query is also reported as idle.
        if (query != null) {
            Closeable cursor = query;
            Map downloadingStatus;
            try {
                Cursor cursor2 = query;
                // No row means the id has been removed from DownloadManager.
                if (!cursor2.moveToFirst()) {
                    downloadingStatus = Collections.singletonMap("state", "idle");
                    downloadingStatus.getClass();
                    state = downloadingStatus;
                } else {
                    int status = cursor2.getInt(cursor2.getColumnIndexOrThrow("status"));
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // A successful download is still checked on disk. A missing file gives
                        // idle, a wrong package or version gives failed with invalid_package, and
                        // otherwise the result is ready plus whether the app may currently request
                        // package installs.
                        DownloadedPackage downloaded = verifyDownloadedUpdate(id, apkVersion);
                        if (downloaded == null) {
                            downloadingStatus = Collections.singletonMap("state", "idle");
                            downloadingStatus.getClass();
                            state = downloadingStatus;
                        } else if (downloaded.matchesVersion) {
                            MapEntry[] entryArr = new MapEntry[2];
                            MapEntry mapEntry = new MapEntry("state", "ready");
                            entryArr[0] = mapEntry;
                            mapEntry = new MapEntry("can_install", Boolean.valueOf(activity.getPackageManager().canRequestPackageInstalls()));
                            entryArr[1] = mapEntry;
                            downloadingStatus = MapUtils.mapOf(entryArr);
                            state = downloadingStatus;
                        } else {
                            MapEntry[] entryArr2 = new MapEntry[2];
                            MapEntry mapEntry2 = new MapEntry("state", "failed");
                            entryArr2[0] = mapEntry2;
                            entryArr2[1] = new MapEntry("invalid_package", Boolean.TRUE);
                            downloadingStatus = MapUtils.mapOf(entryArr2);
                            state = downloadingStatus;
                        }
                    } else {
                        String stateName;
                        // Running maps to downloading and failed to failed; every other status,
                        // pending and paused included, maps to waiting.
                        if (status != DownloadManager.STATUS_RUNNING) {
                            if (status != DownloadManager.STATUS_FAILED) {
                                stateName = "waiting";
                            } else {
                                stateName = "failed";
                            }
                        } else {
                            stateName = "downloading";
                        }
                        long reason = cursor2.getLong(cursor2.getColumnIndexOrThrow("reason"));
                        MapEntry mapEntry3 = new MapEntry("state", stateName);
                        long bytesSoFar = cursor2.getLong(cursor2.getColumnIndexOrThrow("bytes_so_far"));
                        // bytes_so_far is clamped to zero, while total_size is passed through as
                        // reported, which DownloadManager gives as -1 while unknown.
                        if (bytesSoFar < 0) {
                            bytesSoFar = 0;
                        }
                        MapEntry mapEntry4 = new MapEntry("downloaded", Long.valueOf(bytesSoFar));
                        MapEntry mapEntry5 = new MapEntry("total", Long.valueOf(cursor2.getLong(cursor2.getColumnIndexOrThrow("total_size"))));
                        MapEntry mapEntry6 = new MapEntry("reason", Long.valueOf(reason));
                        MapEntry[] entries = {mapEntry3, mapEntry4, mapEntry5, mapEntry6};
                        // The LinkedHashMap keeps state, downloaded, total and reason in insertion
                        // order.
                        LinkedHashMap statusMap = new LinkedHashMap(MapUtils.mapCapacity(4));
                        for (MapEntry entry : entries) {
                            statusMap.put(entry.key, entry.value);
                        }
                        // Status 4 is a paused download; the reason code says why.
                        if (status == DownloadManager.STATUS_PAUSED) {
                            String pauseReason;
                            // Any other reason code, such as PAUSED_UNKNOWN, maps to unknown.
                            switch ((int) reason) {
                                case DownloadManager.PAUSED_WAITING_TO_RETRY:
                                    pauseReason = "retry";
                                    break;
                                case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                                    pauseReason = "network";
                                    break;
                                case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                                    pauseReason = "wifi";
                                    break;
                                default:
                                    pauseReason = "unknown";
                                    break;
                            }
                            statusMap.put("paused", pauseReason);
                        }
                        state = statusMap;
                    }
                }
            } catch (Throwable e) {
                // closeFinally closes the cursor and attaches any close failure as suppressed
                // before the original error is rethrown.
                CloseableKt.closeFinally(cursor, e);
                throw e;
            }
            // On the normal path the cursor is closed here, after the state map has been built.
            cursor.close();
            return state;
        } else {
            singletonMap = Collections.singletonMap("state", "idle");
            singletonMap.getClass();
            return singletonMap;
        }
    }
}
