/*
 * Robolectric tests of the update channel, which every call reaches with a url and a version. The
 * replies to start, restart, cancel, status and install are checked against three things the app
 * keeps. These are the download id, url and version in the client-update preferences, the request
 * queued in Robolectric's DownloadManager shadow, and the APK at updates/client.apk under the
 * external files directory. Tests set the shadow request's status, write that file and register
 * package info for it, to walk the states idle, waiting, downloading, failed, ready, permission
 * and installing. Two tests also watch CancelQueue.executor, where the channel's calls wait their
 * turn, to test races and teardown.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.eldelio.client.MainActivity;

import host.AppHost;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private static final String CHANNEL = "com.eldelio.client/update";
    /**
     * Every call uses this HTTPS address; the last step of the enqueue test shows that start
     * refuses the same path over plain http.
     */
    private static final String URL = "https://example.com/app.apk";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void openApp() {
        AppHost.resetStandIns();
        controller = AppHost.launch();
        activity = controller.get();
    }

    /**
     * Sends the method to target's update channel and returns the whole reply, so callers can read
     * its kind or error message themselves.
     */
    private DartExecutor.Reply call(MainActivity target, String method, String url, String version) {
        Map<String, Object> args = new HashMap<>();
        args.put("url", url);
        args.put("version", version);
        return AppHost.call(target, CHANNEL, method, args);
    }

    /**
     * Turns an ERROR reply into its message and any other reply into its value, so a test compares
     * a refusal and a state map the same way.
     */
    private Object reply(String method, String version) {
        DartExecutor.Reply reply = call(activity, method, URL, version);
        return reply.getKind() == DartExecutor.Reply.Kind.ERROR ? reply.getErrorMessage() : reply.getValue();
    }

    /**
     * Mode 0 is MODE_PRIVATE. The app keeps its update state under the keys id, url and version,
     * and an empty map means nothing is tracked.
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences("client-update", 0);
    }

    /**
     * Reads the download id the app saved and returns the shadow of that DownloadManager request.
     * Setting its status or sizes changes what the app's next query sees. It needs a saved id, so
     * tests call it only after start.
     */
    private ShadowDownloadManager.ShadowRequest download() {
        DownloadManager dm = (DownloadManager) activity.getSystemService("download");
        return shadowOf(shadowOf(dm).getRequest(prefs().getLong("id", -1)));
    }

    /**
     * Three bytes are enough to make the file exist. It is not a real archive, so the package name
     * and version the app reads come only from archive().
     */
    private File apk() throws Exception {
        File file = new File(activity.getExternalFilesDir(null), "updates/client.apk");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    /**
     * Makes the package manager report this package name and version for the file's path; this is
     * how tests choose a matching or mismatching download.
     */
    private void archive(File file, String packageName, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(file.getPath(), info);
    }

    @Test
    public void statusFollowsTheDownload() {
        // Before any start there is nothing to report, so status is just idle.
        assertEquals("{state=idle}", reply("status", "2.0.0").toString());
        assertEquals("{state=waiting}", reply("start", "2.0.0").toString());
        download().setStatus(DownloadManager.STATUS_RUNNING);
        download().setBytesSoFar(40);
        download().setTotalSize(100);
        assertEquals("{state=downloading, downloaded=40, total=100, reason=0}", reply("status", "2.0.0").toString());
        download().setStatus(DownloadManager.STATUS_PAUSED);
        // A paused download is still reported as waiting, with paused set to unknown because
        // reason 0 is no known pause reason.
        assertEquals("{state=waiting, downloaded=40, total=100, reason=0, paused=unknown}", reply("status", "2.0.0").toString());
        download().setStatus(DownloadManager.STATUS_FAILED);
        assertEquals("failed", ((Map<?, ?>) reply("status", "2.0.0")).get("state"));
        // Asking about 2.0.1 while the saved download is for 2.0.0 gives idle: a download only
        // counts for the version it was started for.
        assertEquals("{state=idle}", reply("status", "2.0.1").toString());
    }

    @Test
    public void aFinishedDownloadIsReadyOnlyAsThisAppAtThatVersion() throws Exception {
        reply("start", "2.0.0");
        download().setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A successful download whose file is missing reports idle, not ready.
        assertEquals("{state=idle}", reply("status", "2.0.0").toString());
        File file = apk();
        // With the file present but no package info registered, it is rejected as an invalid
        // package.
        assertEquals("{state=failed, invalid_package=true}", reply("status", "2.0.0").toString());
        archive(file, activity.getPackageName(), "1.9.0");
        assertEquals("{state=failed, invalid_package=true}", reply("status", "2.0.0").toString());
        archive(file, "com.example.other", "2.0.0");
        assertEquals("{state=failed, invalid_package=true}", reply("status", "2.0.0").toString());
        archive(file, activity.getPackageName(), "2.0.0");
        // Only a file with this app's package name and the requested version is ready. can_install
        // is false because Robolectric refuses package installs until a test allows them.
        assertEquals("{state=ready, can_install=false}", reply("status", "2.0.0").toString());
    }

    @Test
    public void startEnqueuesTheDownloadOnceAndRefusesAnInvalidUrl() throws Exception {
        // start saves the id, url and version, and queues one request to the fixed path under
        // updates.
        assertEquals("{state=waiting}", reply("start", "2.0.0").toString());
        long first = prefs().getLong("id", -1);
        ShadowDownloadManager.ShadowRequest request = download();
        File file = new File(activity.getExternalFilesDir(null), "updates/client.apk");
        assertEquals(Uri.parse(URL), request.getUri());
        assertEquals(Uri.fromFile(file), request.getDestination());
        assertEquals("EldeLio 2.0.0", request.getTitle().toString());
        assertEquals("正在下载新版本安装包", request.getDescription().toString());
        assertEquals("application/vnd.android.package-archive", request.getMimeType().toString());
        // 1 is VISIBILITY_VISIBLE_NOTIFY_COMPLETED; metered networks are allowed and roaming is
        // not.
        assertEquals(1, request.getNotificationVisibility());
        assertTrue(request.getAllowedOverMetered());
        assertFalse(request.getAllowedOverRoaming());
        assertEquals(URL, prefs().getString("url", null));
        assertEquals("2.0.0", prefs().getString("version", null));

        request.setStatus(DownloadManager.STATUS_RUNNING);
        // A second start for the same version while the first is running reports that download and
        // keeps its id rather than queuing another.
        assertEquals("downloading", ((Map<?, ?>) reply("start", "2.0.0")).get("state"));
        assertEquals(first, prefs().getLong("id", -1));

        // With a file left over, a start for 2.1.0 removes the old request, deletes the file and
        // saves the new version before the new download queues.
        apk();
        assertEquals("{state=waiting}", reply("start", "2.1.0").toString());
        DownloadManager dm = (DownloadManager) activity.getSystemService("download");
        assertNull(shadowOf(dm).getRequest(first));
        assertFalse(file.exists());
        assertEquals("2.1.0", prefs().getString("version", null));

        // An http address gets an error reply instead of a waiting state.
        assertEquals("下载地址无效，可以去官网下载。", call(activity, "start", "http://example.com/app.apk", "2.0.0").getErrorMessage());
    }

    @Test
    public void restartEnqueuesAnewAndCancelClearsEverything() throws Exception {
        reply("start", "2.0.0");
        long first = prefs().getLong("id", -1);
        download().setStatus(DownloadManager.STATUS_RUNNING);
        // restart queues a fresh download even while the old one is running, so the saved id
        // changes.
        assertEquals("{state=waiting}", reply("restart", "2.0.0").toString());
        assertTrue(prefs().getLong("id", -1) != first);

        File file = apk();
        DownloadManager dm = (DownloadManager) activity.getSystemService("download");
        // cancel removes every queued request, deletes the file and clears all three saved keys.
        assertEquals("{state=idle}", reply("cancel", "2.0.0").toString());
        assertEquals(0, shadowOf(dm).getRequestCount());
        assertFalse(file.exists());
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void installOpensTheSettingsUntilInstallsAreAllowedThenTheInstaller() throws Exception {
        reply("start", "2.0.0");
        download().setStatus(DownloadManager.STATUS_SUCCESSFUL);
        archive(apk(), activity.getPackageName(), "2.0.0");

        // Without permission to install packages, install opens the unknown-sources settings
        // screen for this package and answers permission.
        assertEquals("{state=permission}", reply("install", "2.0.0").toString());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("{state=installing}", reply("install", "2.0.0").toString());
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer's URI is built from the saved download id, not from the file path.
        assertEquals("content://downloads/all_downloads/" + prefs().getLong("id", -1), installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void installRefusesEachCaseWithItsMessage() throws Exception {
        reply("start", "2.0.0");
        // Before the download has succeeded there is nothing to install, so install is refused.
        assertEquals("安装包已失效，请重新下载。", reply("install", "2.0.0"));
        download().setStatus(DownloadManager.STATUS_SUCCESSFUL);
        archive(apk(), activity.getPackageName(), "2.0.0");
        // A version other than the saved one is refused, because the stored download belongs to
        // 2.0.0.
        assertEquals("发布信息已改变，请重新下载。", reply("install", "2.0.1"));

        // A newer install came in before the first one reached the UI thread.
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        Map<String, Object> args = new HashMap<>();
        args.put("url", URL);
        args.put("version", "2.0.0");
        // deliver sends the first install without waiting for its reply. The loop then waits until
        // the executor has nothing running or queued, so that call's background step is done while
        // its reply is still open.
        DartExecutor.Reply older = dart.deliver(CHANNEL, "install", args);
        while (CancelQueue.executor.getActiveCount() > 0 || !CancelQueue.executor.getQueue().isEmpty()) {
            Thread.sleep(10);
        }
        DartExecutor.Reply newer = AppHost.call(activity, CHANNEL, "install", args);
        // Only the newer call goes on to answer permission; the older one ends in an error.
        assertEquals("安装包有变化，再点一次“安装更新”。", older.getErrorMessage());
        assertEquals("{state=permission}", newer.getValue().toString());

        controller.pause();
        // Once the activity is paused, install is refused instead of opening any screen.
        assertEquals("回到 EldeLio 后再点一次“安装更新”。", reply("install", "2.0.0"));
    }

    @Test
    public void callsQueueOnePerWorkerAndTeardownFailsAndDropsItsOwn() throws Exception {
        // An unknown method gives a NOT_IMPLEMENTED reply, not an error.
        assertEquals(DartExecutor.Reply.Kind.NOT_IMPLEMENTED, call(activity, "bogus", URL, "2.0.0").getKind());
        ActivityController<MainActivity> other = AppHost.launch();
        // AppHost.hold keeps a worker busy until the latch is counted down. The loop waits until
        // that task is running and the queue is empty, so the next call must wait in the queue.
        CountDownLatch busy = AppHost.hold(CancelQueue.executor);
        try {
            while (CancelQueue.executor.getActiveCount() == 0 || !CancelQueue.executor.getQueue().isEmpty()) {
                Thread.sleep(10);
            }
            Map<String, Object> args = new HashMap<>();
            args.put("url", URL);
            args.put("version", "2.0.0");
            DartExecutor.Reply queued = activity.getFlutterEngine().getDartExecutor().deliver(CHANNEL, "start", args);
            // The start from the first activity waits behind the held task, so its reply is not
            // done yet.
            assertFalse(queued.isDone());
            // With one call already waiting, a call from the second activity is refused at once
            // instead of queued.
            assertEquals("上一步还没完成，稍后再试。", call(other.get(), "status", URL, "2.0.0").getErrorMessage());

            // Destroying the second activity leaves the first activity's queued call in place.
            other.pause().stop().destroy();
            assertFalse(queued.isDone());
            assertEquals(1, CancelQueue.executor.getQueue().size());

            // Destroying the call's owner fails the queued call with an error and takes it off the
            // queue.
            controller.pause().stop().destroy();
            assertEquals("操作被中断，回到 EldeLio 后重试。", queued.getErrorMessage());
            assertTrue(CancelQueue.executor.getQueue().isEmpty());
        } finally {
            // Counted down in finally so the held worker is released even when an assertion fails.
            busy.countDown();
        }
        AppHost.idle(100);
        // After the worker is released and the looper has run, no id was ever saved: the dropped
        // start never queued a download.
        assertEquals(-1, prefs().getLong("id", -1));
    }
}
