package unnamed;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.dalrilor.fusion.asnp.adn.ad.ad.nativead.render.view.asnp.interaction.ScopeMuteView;
import com.dalrilor.fusion.asnp.adn.ad.ad.nativead.render.view.asnp.render.ScopeVideoView;
import com.dalrilor.fusion.kx;
import com.dalrilor.fusion.zj;
import com.eldelio.client.MainActivity;

import io.flutter.embedding.android.KeyboardManager;
import io.flutter.embedding.engine.mutatorsstack.FlutterMutatorView;
import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewGestureTracker;
import io.flutter.plugin.platform.PlatformViewWrapper;
import io.flutter.util.ViewUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

/**
 * One class serves many unrelated callback interfaces. Where several share a method, kind picks
 * the branch, and target must have the type that branch casts to.
 */
public final class ChannelHandler implements MethodChannel.MethodCallHandler, PlatformViewGestureTracker.UnbufferedRequester,
      InputConnectionCompat.OnCommitContentListener, KeyEventChannel.EventResponseHandler, BasicMessageChannel.Reply,
      ScopeVideoView.e, ViewUtils.ViewVisitor, ViewTreeObserverListener, zj, com.anythink.core.common.b.a.g.a {
   // Selects which behaviour this shared handler performs for the wrapped target.
   public final byte kind;
   public final Object target;

   public ChannelHandler(Object target, byte kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void a(View view) {
      kx.q((kx)this.target, view);
   }

   @Override
   public final void cancel() {
      ((com.anythink.core.common.b.a.w.g)this.target).e();
   }

   @Override
   public final boolean onCommitContent(InputContentInfoCompat compat, int flags, Bundle bundle) {
      return InputConnectionCompat.a((View)this.target, compat, flags, bundle);
   }

   @Override
   public final void onFrameworkResponse(boolean handled) {
      ((KeyboardManager.Responder.OnKeyEventHandledCallback)this.target).onKeyEventHandled(handled);
   }

   @Override
   public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
      Object target = this.target;
      // kind 0 routes to UpdateManager, kind 7 to MainActivity IPC, and any other kind to
      // TunServiceHost. A target of the wrong type throws ClassCastException.
      switch (this.kind) {
         case 0: {
            UpdateManager manager = (UpdateManager)target;
            EntryList entries = ChannelMethod.ENTRIES;
            EntryIterator iterator = new EntryIterator(entries, (byte)0);
            Object candidate;
            // Linear search for the first ChannelMethod whose methodName equals call.method.
            // candidate ends as null when the list runs out.
            do {
               if (!iterator.hasNext()) {
                  candidate = null;
                  break;
               }
               candidate = iterator.next();
            } while (!((ChannelMethod)candidate).methodName.equals(call.method));

            ChannelMethod method = (ChannelMethod)candidate;
            if (method == null) {
               // Unknown method names get notImplemented and nothing is queued.
               result.notImplemented();
            } else {
               ReplyRegistry registry = manager.pendingReplies;
               Holder holder = new Holder();
               // The callback is built before the reply it belongs to, so it is handed the holder
               // rather than the reply.
               holder.value = new OnceResult(result, new RegistryCallback(registry, holder, (byte)7));
               OnceResult reply;
               registered: {
                  // closed is read and the reply added to the registry under one lock.
                  synchronized (registry.lock) {
                     if (!registry.closed) {
                        ConcurrentHashMap.KeySetView replies = registry.replies;
                        Object pending = holder.value;
                        if (pending == null) {
                           ObjectUtils.uninitialized("reply");
                           throw null;
                        }
                        replies.add((OnceResult)pending);
                        Object added = holder.value;
                        if (added == null) {
                           ObjectUtils.uninitialized("reply");
                           throw null;
                        }
                        reply = (OnceResult)added;
                        break registered;
                     }
                  }
                  // The registry is closed: fail the reply right away.
                  Object pending = holder.value;
                  if (pending == null) {
                     ObjectUtils.uninitialized("reply");
                     throw null;
                  }
                  ((OnceResult)pending).fail("操作被中断，回到 EldeLio 后重试。");
                  Object failed = holder.value;
                  if (failed == null) {
                     ObjectUtils.uninitialized("reply");
                     throw null;
                  }
                  reply = (OnceResult)failed;
               }

               // The sequence is one past retryCount, and it is stored back only if the task was
               // accepted and the method is not STATUS. For example, retryCount 4 gives sequence
               // 5, and STATUS calls leave it at 4.
               long sequence = manager.retryCount + 1L;
               TaskQueue queue = manager.taskQueue;
               Request request = new Request(call, method, manager, reply, sequence);
               boolean queued = false;
               // closed is checked and the task submitted under the queue's monitor. A
               // RejectedExecutionException counts as not queued.
               synchronized (queue) {
                  if (!queue.closed) {
                     boolean accepted = true;
                     try {
                        TaskQueue.EXECUTOR.execute(new QueuedTask(queue, request));
                     } catch (RejectedExecutionException e) {
                        accepted = false;
                     }
                     queued = accepted;
                  }
               }

               if (queued && method != ChannelMethod.STATUS) {
                  manager.retryCount = sequence;
               }

               // When not queued, a set stopped flag reports an interrupted operation. Otherwise
               // the reply asks the caller to wait for the previous step.
               if (!queued) {
                  if (manager.stopped.get()) {
                     reply.fail("操作被中断，回到 EldeLio 后重试。");
                  } else {
                     reply.fail("上一步还没完成，稍后再试。");
                  }
               }
            }
            return;
         }
         case 7: {
            MainActivity activity = (MainActivity)target;
            int initialValue = MainActivity.initialValue;
            ConnectResult reply = new ConnectResult(result, activity.destroyed);
            Object outcome;
            try {
               String method = call.method;
               Object arguments = call.arguments;
               // Anything but a Map, including null, throws here. The failure then goes through
               // replyError like any failure from handleIpc.
               if (!(arguments instanceof Map)) {
                  throw new IllegalArgumentException("IPC arguments must be an object");
               }
               Closeables.checkValue(arguments);
               activity.handleIpc(method, (Map)arguments, reply);
               outcome = Unit.INSTANCE;
            } catch (Throwable e) {
               outcome = new Failure(e);
            }

            Throwable error = Outcome.exceptionOf(outcome);
            if (error != null) {
               activity.replyError(reply, error);
            }
            return;
         }
         default: {
            TunServiceHost host = (TunServiceHost)target;
            String method = call.method;
            if (ObjectUtils.equal(method, "getState")) {
               result.success(host.state);
            } else if (ObjectUtils.equal(method, "setViewportVisible")) {
               // Visible only when the argument equals Boolean.TRUE and state equals "visible".
               // Null or non-boolean arguments hide the viewport.
               host.viewportVisible = ObjectUtils.equal(call.arguments, Boolean.TRUE) && ObjectUtils.equal(host.state, "visible");
               host.applyVisibility();
               result.success(null);
            } else {
               result.notImplemented();
            }
            return;
         }
      }
   }

   @Override
   public final void onSample(com.anythink.core.common.b.a.p sample, long time) {
      com.anythink.core.common.b.a.n.a0((com.anythink.core.common.b.a.n)this.target, sample, time);
   }

   @Override
   public final void reply(Object reply) {
      KeyEventChannel.a((KeyEventChannel.EventResponseHandler)this.target, reply);
   }

   @Override
   public final void requestUnbuffered(MotionEvent event) {
      // kind 1 means target is a FlutterMutatorView, and any other kind means a
      // PlatformViewWrapper.
      if (this.kind == 1) {
         ((FlutterMutatorView)this.target).requestUnbuffered(event);
      } else {
         ((PlatformViewWrapper)this.target).requestUnbuffered(event);
      }
   }

   @Override
   public final boolean run(View view) {
      // For this callback, target is a Class array.
      return ViewUtils.a((Class[])this.target, view);
   }

   @Override
   public final void a(boolean muted) {
      ScopeMuteView.g((ScopeMuteView)this.target, muted);
   }
}
