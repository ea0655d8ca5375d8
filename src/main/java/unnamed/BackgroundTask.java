package unnamed;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.eldelio.client.MainActivity;
import com.eldelio.client.TunService;

import java.util.Collections;

/**
 * Runs one of two jobs chosen by kind. The meaning of target, id, payload and extra depends on
 * kind: 0 installs an update, 1 refreshes the tunnel notification.
 */
public final class BackgroundTask implements Runnable {
    public final byte kind;
    public final Object target;
    public final long id;
    public final Object payload;
    public final Object extra;

    /**
     * Install-update task. Kind is fixed at 0, and the Uri is stored in extra.
     */
    public BackgroundTask(UpdateManager target, OnceResult payload, long id, Uri uri) {
        this.kind = 0;
        this.target = target;
        this.payload = payload;
        this.id = id;
        this.extra = uri;
    }

    @Override
    public final void run() {
        boolean stillCurrent = false;
        switch (this.kind) {
            case 0: {
                UpdateManager updateManager = (UpdateManager) this.target;
                OnceResult onceResult = (OnceResult) this.payload;
                long id = this.id;
                Uri uri = (Uri) this.extra;
                // The checks run in a fixed order, and each one fails the result and stops. They
                // are: a bridge closed by teardown, a finishing or destroyed activity, a
                // call sequence that no longer matches id, and a foreground check that returns false. Only
                // when all pass is the system UI opened.
                if (updateManager.closed.get()) {
                    onceResult.fail("操作被中断，回到 EldeLio 后重试。");
                    return;
                }
                MainActivity mainActivity = updateManager.activity;
                if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                    onceResult.fail("回到 EldeLio 后再点一次“安装更新”。");
                    return;
                }
                if (id != updateManager.callSequence) {
                    onceResult.fail("安装包有变化，再点一次“安装更新”。");
                    return;
                }
                if (!((Boolean) updateManager.foregroundCheck.invoke()).booleanValue()) {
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
                    // The installer needs FLAG_GRANT_READ_URI_PERMISSION to read the package Uri.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mainActivity.startActivity(intent);
                    onceResult.succeed(Collections.singletonMap("state", "installing"));
                    return;
                } catch (Exception ignored) {
                    onceResult.fail("打不开系统安装界面，可以重试或去官网下载。");
                    return;
                }
            }
            case 1: {
                TunService tunService = (TunService) this.target;
                long generation = this.id;
                ConnectionState connectionState = (ConnectionState) this.payload;
                Integer textOverride = (Integer) this.extra;
                // Only the currently active service instance posts the notification. Tasks left
                // over from an older instance do nothing.
                if (TunService.currentService.get() == tunService) {
                    StateMachine stateMachine = TunService.state;
                    // Generation and state are read together under the state machine's lock. A
                    // task queued before a later state change then skips the notification instead
                    // of showing a stale state.
                    synchronized (stateMachine) {
                        if (generation == stateMachine.generation && stateMachine.state == connectionState) {
                            stillCurrent = true;
                        }
                    }
                    if (stillCurrent) {
                        try {
                            // Notification id 1 is reused, so this replaces the existing
                            // notification. Any failure is swallowed.
                            tunService.getSystemService(NotificationManager.class).notify(1, tunService.buildNotification(connectionState, textOverride));
                            return;
                        } catch (Throwable ignored) {
                            return;
                        }
                    }
                    return;
                }
                return;
            }
        }
    }

    /**
     * General constructor. The kind selects how run() casts the other fields.
     */
    public BackgroundTask(Object target, long id, Object payload, Object extra, byte kind) {
        this.kind = kind;
        this.target = target;
        this.id = id;
        this.payload = payload;
        this.extra = extra;
    }
}
