package unnamed;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.eldelio.client.MainActivity;
import com.eldelio.client.TunService;
import com.varbto.utils.anr.LoggingAnrRecorder;
import com.varbto.utils.crash.LoggingCrashRecorder;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Runs one of four jobs chosen by kind. The meaning of target, payload and listener depends on
 * kind: 0 installs an update, 1 refreshes the tunnel notification, 2 marks an ANR timestamp as
 * sent, and any other value marks a crash timestamp as sent.
 */
public final class BackgroundTask implements Runnable {
    public final byte kind;
    public final Object target;
    public final long time;
    public final Object payload;
    public final Object listener;

    /**
     * Install-update task. Kind is fixed at 0, and the Uri is stored in listener.
     */
    public BackgroundTask(UpdateManager target, OnceResult payload, long time, Uri uri) {
        this.kind = 0;
        this.target = target;
        this.payload = payload;
        this.time = time;
        this.listener = uri;
    }

    @Override
    public final void run() {
        byte b2 = this.kind;
        boolean z = false;
        switch (b2) {
            case 0: {
                UpdateManager updateManager = (UpdateManager) this.target;
                OnceResult onceResult = (OnceResult) this.payload;
                long j2 = this.time;
                Uri uri = (Uri) this.listener;
                // The checks run in a fixed order, and each one fails the result and stops. They
                // are: an operation already in progress, a finishing or destroyed activity, a
                // retry count that no longer matches time, and a listener that returns false. Only
                // when all pass is the system UI opened.
                if (updateManager.inProgress.get()) {
                    onceResult.fail("操作被中断，回到 EldeLio 后重试。");
                    return;
                }
                MainActivity mainActivity = updateManager.activity;
                if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                    onceResult.fail("回到 EldeLio 后再点一次“安装更新”。");
                    return;
                }
                if (j2 != updateManager.retryCount) {
                    onceResult.fail("安装包有变化，再点一次“安装更新”。");
                    return;
                }
                if (!((Boolean) updateManager.listener.invoke()).booleanValue()) {
                    onceResult.fail("回到 EldeLio 后再点一次“安装更新”。");
                    return;
                }
                try {
                    // Without the install-unknown-apps permission, this opens the per-package
                    // settings screen instead. The result reports "permission", not a failure, so
                    // the caller can retry after the user grants it.
                    if (!mainActivity.getPackageManager().canRequestPackageInstalls()) {
                        mainActivity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + mainActivity.getPackageName())));
                        onceResult.succeed(Collections.singletonMap("state", "permission"));
                        return;
                    }
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION. The installer needs it to read the
                    // package Uri.
                    intent.addFlags(1);
                    mainActivity.startActivity(intent);
                    onceResult.succeed(Collections.singletonMap("state", "installing"));
                    return;
                } catch (Exception unused) {
                    onceResult.fail("打不开系统安装界面，可以重试或去官网下载。");
                    return;
                }
            }
            case 1: {
                TunService tunService = (TunService) this.target;
                long j3 = this.time;
                ConnectionState connectionState = (ConnectionState) this.payload;
                Integer num = (Integer) this.listener;
                // Only the currently active service instance posts the notification. Tasks left
                // over from an older instance do nothing.
                if (TunService.activeInstance.get() == tunService) {
                    StateMachine stateMachine = TunService.state;
                    // Generation and state are read together under the state machine's lock. A
                    // task queued before a later state change then skips the notification instead
                    // of showing a stale state.
                    synchronized (stateMachine) {
                        if (j3 == stateMachine.generation && stateMachine.state == connectionState) {
                            z = true;
                        }
                    }
                    if (z) {
                        try {
                            // Notification id 1 is reused, so this replaces the existing
                            // notification. Any failure is swallowed.
                            tunService.getSystemService(NotificationManager.class).notify(1, tunService.buildNotification(connectionState, num));
                            return;
                        } catch (Throwable unused2) {
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            case 2: {
                AnrTimestampDbHelper anrTimestampDbHelper = (AnrTimestampDbHelper) this.target;
                long j4 = this.time;
                String str = (String) this.payload;
                ChannelHandler channelHandler = (ChannelHandler) this.listener;
                anrTimestampDbHelper.getClass();
                try {
                    SQLiteDatabase writableDatabase = anrTimestampDbHelper.getWritableDatabase();
                    // The read and the rewrite of pending_sdks share one transaction, so two
                    // concurrent markings cannot lose each other's removal.
                    writableDatabase.beginTransaction();
                    try {
                        Cursor rawQuery = writableDatabase.rawQuery("SELECT pending_sdks FROM anr_timestamps WHERE timestamp=?", new String[]{String.valueOf(j4)});
                        String string;
                        try {
                            // Closes the cursor if reading fails. A close failure is attached as
                            // suppressed to the original error.
                            string = rawQuery.moveToFirst() ? rawQuery.getString(0) : null;
                        } catch (Throwable th) {
                            if (rawQuery != null) {
                                try {
                                    rawQuery.close();
                                } catch (Throwable th1) {
                                    th.addSuppressed(th1);
                                }
                            }
                            throw th;
                        }
                        rawQuery.close();
                        // A missing row or an empty list commits with no change and no callback.
                        if (string == null || string.isEmpty()) {
                            writableDatabase.setTransactionSuccessful();
                        } else {
                            // Drop this SDK from the pending list; notify once no SDK is left.
                            ArrayList arrayList = new ArrayList();
                            // Removes every entry equal to str. For example, "a,b,a" without "a"
                            // becomes "b". A str that is not in the list rewrites the same value.
                            for (String str2 : string.split(",")) {
                                if (!str2.equals(str)) {
                                    arrayList.add(str2);
                                }
                            }
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("pending_sdks", TextUtils.join(",", arrayList));
                            writableDatabase.update("anr_timestamps", contentValues, "timestamp=?", new String[]{String.valueOf(j4)});
                            writableDatabase.setTransactionSuccessful();
                            // The callback runs after the commit is marked but before
                            // endTransaction. A callback failure is only logged, so the update is
                            // still kept.
                            if (arrayList.isEmpty()) {
                                try {
                                    ((LoggingAnrRecorder) channelHandler.recorder).onTimestampDeleted(j4);
                                } catch (Throwable th) {
                                    if (CoreUtilsKt.debugFlag) {
                                        Log.e("AnrTimestampDbHelper", "onDelete callback failed", th);
                                    }
                                }
                            }
                        }
                    } finally {
                        writableDatabase.endTransaction();
                    }
                } catch (Throwable th2) {
                    if (CoreUtilsKt.debugFlag) {
                        Log.e("AnrTimestampDbHelper", "markAsSent failed", th2);
                        return;
                    }
                    return;
                }
                return;
            }
            default: {
                CrashTimestampDbHelper crashTimestampDbHelper = (CrashTimestampDbHelper) this.target;
                long j5 = this.time;
                String str3 = (String) this.payload;
                ChannelHandler channelHandler2 = (ChannelHandler) this.listener;
                crashTimestampDbHelper.getClass();
                try {
                    // Crash variant of the same rule, but without a transaction. The read and the
                    // update are separate steps.
                    String pendingSdks = crashTimestampDbHelper.getPendingSdks(j5);
                    if (pendingSdks != null) {
                        if (!pendingSdks.isEmpty()) {
                            ArrayList arrayList2 = new ArrayList();
                            for (String str4 : pendingSdks.split(",")) {
                                if (!str4.equals(str3)) {
                                    arrayList2.add(str4);
                                }
                            }
                            SQLiteDatabase writableDatabase2 = crashTimestampDbHelper.getWritableDatabase();
                            ContentValues contentValues2 = new ContentValues();
                            contentValues2.put("pending_sdks", TextUtils.join(",", arrayList2));
                            writableDatabase2.update("crash_timestamps", contentValues2, "timestamp=?", new String[]{String.valueOf(j5)});
                            // Fires only when the last pending SDK has been removed. A null or
                            // empty list never reaches this point.
                            if (arrayList2.isEmpty()) {
                                try {
                                    ((LoggingCrashRecorder) channelHandler2.recorder).onTimestampDeleted(j5);
                                } catch (Throwable th3) {
                                    if (CoreUtilsKt.debugFlag) {
                                        Log.e("CrashTimestampDbHelper", "onDelete callback failed", th3);
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable th4) {
                    if (CoreUtilsKt.debugFlag) {
                        Log.e("CrashTimestampDbHelper", "markAsSent failed", th4);
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * General constructor. The kind selects how run() casts the other fields.
     */
    public BackgroundTask(Object target, long time, Object payload, Object listener, byte kind) {
        this.kind = kind;
        this.target = target;
        this.time = time;
        this.payload = payload;
        this.listener = listener;
    }
}
