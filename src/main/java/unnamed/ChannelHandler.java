package unnamed;

import com.eldelio.client.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

import kotlin.jvm.internal.Intrinsics;

/**
 * The method call handler of two channels: kind picks the branch, and target must have the type
 * that branch casts to.
 */
public final class ChannelHandler implements MethodChannel.MethodCallHandler {
   // Selects which behaviour this shared handler performs for the wrapped target.
   public final byte kind;
   public final Object target;

   public ChannelHandler(Object target, byte kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
      Object target = this.target;
      // kind 0 routes to UpdateManager and kind 7 to MainActivity IPC. A target of the wrong
      // type throws ClassCastException.
      switch (this.kind) {
         case 0: {
            UpdateManager manager = (UpdateManager)target;
            java.util.Iterator iterator = java.util.Arrays.asList(ChannelMethod.values()).iterator();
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
               CallRegistry registry = manager.pendingReplies;
               ObjectHolder holder = new ObjectHolder();
               // The callback is built before the reply it belongs to, so it is handed the holder
               // rather than the reply.
               holder.value = new OnceResult(result, new DispatchedAction(registry, holder, (byte)7));
               OnceResult reply;
               registered: {
                  // closed is read and the reply added to the registry under one lock.
                  synchronized (registry.lock) {
                     if (!registry.closed) {
                        ConcurrentHashMap.KeySetView replies = registry.pending;
                        Object pending = holder.value;
                        if (pending == null) {
                           Intrinsics.throwUninitializedPropertyAccessException("reply");
                           throw null;
                        }
                        replies.add((OnceResult)pending);
                        Object added = holder.value;
                        if (added == null) {
                           Intrinsics.throwUninitializedPropertyAccessException("reply");
                           throw null;
                        }
                        reply = (OnceResult)added;
                        break registered;
                     }
                  }
                  // The registry is closed: fail the reply right away.
                  Object pending = holder.value;
                  if (pending == null) {
                     Intrinsics.throwUninitializedPropertyAccessException("reply");
                     throw null;
                  }
                  ((OnceResult)pending).fail("操作被中断，回到 EldeLio 后重试。");
                  Object failed = holder.value;
                  if (failed == null) {
                     Intrinsics.throwUninitializedPropertyAccessException("reply");
                     throw null;
                  }
                  reply = (OnceResult)failed;
               }

               // The sequence is one past callSequence, and it is stored back only if the task was
               // accepted and the method is not STATUS. For example, callSequence 4 gives sequence
               // 5, and STATUS calls leave it at 4.
               long sequence = manager.callSequence + 1L;
               CancelQueue queue = manager.callQueue;
               UpdateInvoker request = new UpdateInvoker(call, manager, reply, sequence);
               boolean queued = false;
               // cancelled is checked and the task submitted under the queue's monitor. A
               // RejectedExecutionException counts as not queued.
               synchronized (queue) {
                  if (!queue.cancelled) {
                     boolean accepted = true;
                     try {
                        CancelQueue.executor.execute(new QueuedTask(queue, request));
                     } catch (RejectedExecutionException e) {
                        accepted = false;
                     }
                     queued = accepted;
                  }
               }

               if (queued && method != ChannelMethod.STATUS) {
                  manager.callSequence = sequence;
               }

               // When not queued, a closed bridge reports an interrupted operation. Otherwise
               // the reply asks the caller to wait for the previous step.
               if (!queued) {
                  if (manager.closed.get()) {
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
            ReplyOnceResult reply = new ReplyOnceResult(result, activity.destroyed);
            Object outcome;
            try {
               String method = call.method;
               Object arguments = call.arguments;
               // Anything but a Map, including null, throws here. The failure then goes through
               // replyError like any failure from handleCall.
               if (!(arguments instanceof Map)) {
                  throw new IllegalArgumentException("IPC arguments must be an object");
               }
               SharedHelpers.checkIpcMessageSize(arguments);
               activity.handleCall(method, (Map)arguments, reply);
               outcome = UnitValue.INSTANCE;
            } catch (Throwable e) {
               outcome = new FailureResult(e);
            }

            Throwable error = FailureResult.exceptionOrNull(outcome);
            if (error != null) {
               activity.replyError(reply, error);
            }
            return;
         }
      }
   }
}
