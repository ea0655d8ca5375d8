package unnamed;

import android.os.Bundle;
import android.view.View;

import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.dalrilor.fusion.asnp.adn.ad.ad.nativead.render.view.asnp.interaction.ScopeMuteView;
import com.dalrilor.fusion.asnp.adn.ad.ad.nativead.render.view.asnp.render.ScopeVideoView;
import com.dalrilor.fusion.kx;
import com.dalrilor.fusion.zj;

import io.flutter.embedding.android.KeyboardManager;
import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.util.ViewUtils;

import java.util.concurrent.RejectedExecutionException;

/**
 * Serves many callback interfaces from one class. target must be of the type the chosen callback
 * casts it to, or a ClassCastException follows.
 */
public final class DelegatingHandler implements MethodChannel.MethodCallHandler, InputConnectionCompat.OnCommitContentListener, KeyEventChannel.EventResponseHandler, BasicMessageChannel.Reply, ScopeVideoView.e, ViewUtils.ViewVisitor, zj {
    public final byte kind;
    public final Object target;

    public DelegatingHandler(Object obj, byte b) {
        this.kind = b;
        this.target = obj;
    }

    public final boolean run(View view) {
        return ViewUtils.a((Class[]) this.target, view);
    }

    public final void reply(Object obj) {
        KeyEventChannel.a((KeyEventChannel.EventResponseHandler) this.target, obj);
    }

    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // Only kind 0 is the update channel; every other kind treats target as a
        // BannerPlatformView.
        switch (this.kind) {
            default:
                BannerPlatformView bannerPlatformView = (BannerPlatformView) this.target;
                if (Intrinsics.areEqual(methodCall.method, "getState")) {
                    result.success(bannerPlatformView.state);
                    return;
                } else {
                    result.notImplemented();
                    return;
                }
            case 0:
                UpdateManager updateManager = (UpdateManager) this.target;
                String errorCode = "update";
                // Any method outside these five is answered as not implemented before any state is
                // touched.
                if (!ArraysKt.asList(new String[]{"status", "start", "restart", "cancel", "install"}).contains(methodCall.method)) {
                    result.notImplemented();
                    return;
                }
                UpdateTaskState updateTaskState = updateManager.observer;
                ObjectRef replyRef = new ObjectRef();
                replyRef.element = new OnceResult(result, new CancelReplyAction(updateTaskState, replyRef, (byte) 2));
                boolean cancelled;
                // Checking the cancelled flag and registering the reply share one lock, so a
                // cancel cannot land between them.
                synchronized (updateTaskState.lock) {
                    cancelled = updateTaskState.cancelled;
                    if (!cancelled) {
                        updateTaskState.pendingReplies.add(replyRef.element);
                    }
                }
                // A cancelled task gets the cancelled error here, yet the call still goes on to
                // the submit attempt below.
                if (cancelled) {
                    ((OnceResult) replyRef.element).error(errorCode, "更新任务已取消，请返回应用后重试。", null);
                }
                OnceResult onceResult = (OnceResult) replyRef.element;
                // The next id is handed to the invoker now but only stored once the task is
                // actually queued.
                long nextId = updateManager.pendingId + 1;
                UpdateLock updateLock = updateManager.updateLock;
                UpdateInvoker updateInvoker = new UpdateInvoker(methodCall, updateManager, onceResult, nextId);
                boolean submitted;
                synchronized (updateLock) {
                    submitted = false;
                    // While the lock is held, nothing is queued and the caller gets an error
                    // below.
                    if (!updateLock.locked) {
                        try {
                            UpdateLock.executor.execute(new UpdateCommand(updateLock, updateInvoker));
                            submitted = true;
                        } catch (RejectedExecutionException unused) {
                            // a rejected task is reported to the caller below
                        }
                    }
                }
                // A "status" query never advances pendingId, so polling does not consume ids.
                if (submitted && !Intrinsics.areEqual(methodCall.method, "status")) {
                    updateManager.pendingId = nextId;
                }
                if (!submitted) {
                    // handlerBusy decides which error text is sent: the cancelled one or the one
                    // saying the previous operation is still running.
                    if (updateManager.handlerBusy.get()) {
                        onceResult.error(errorCode, "更新任务已取消，请返回应用后重试。", null);
                        return;
                    } else {
                        onceResult.error(errorCode, "上一次更新操作尚未结束，请稍后重试。", null);
                        return;
                    }
                }
                return;
        }
    }

    public final void a(View view) {
        kx.q((kx) this.target, view);
    }

    public final void a(boolean z) {
        ScopeMuteView.g((ScopeMuteView) this.target, z);
    }

    public final boolean onCommitContent(InputContentInfoCompat inputContentInfoCompat, int i, Bundle bundle) {
        return InputConnectionCompat.a((View) this.target, inputContentInfoCompat, i, bundle);
    }

    public final void onFrameworkResponse(boolean z) {
        ((KeyboardManager.Responder.OnKeyEventHandledCallback) this.target).onKeyEventHandled(z);
    }
}
