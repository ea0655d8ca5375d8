/*
 * Wraps a Flutter MethodChannel.Result and forwards success, error and notImplemented only while
 * the shared replied flag is false. The flag is read here but never set, so whoever shares it
 * decides when replies stop.
 */
package unnamed;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ReplyOnceResult implements MethodChannel.Result {
   public final MethodChannel.Result delegate;
   public final AtomicBoolean replied;

   public ReplyOnceResult(MethodChannel.Result delegate, AtomicBoolean replied) {
      this.delegate = delegate;
      this.replied = replied;
   }

   @Override
   public final void success(Object result) {
      if (!this.replied.get()) {
         Object value;
         try {
            // RuntimeResponse payloads skip the size check; all other results go through
            // checkIpcMessageSize first.
            if (result instanceof RuntimeResponse) {
               value = ((RuntimeResponse) result).value;
            } else {
               SharedHelpers.checkIpcMessageSize(result);
               value = result;
            }
         } catch (Throwable e) {
            // A size-check failure becomes a FailureResult, which suppresses success. The error
            // reply goes out when FailureResult.exceptionOrNull reports an exception, always with
            // code network and no message or details.
            value = new FailureResult(e);
         }

         boolean failed = value instanceof FailureResult;
         MethodChannel.Result delegate = this.delegate;
         if (!failed) {
            delegate.success(value);
         }

         if (FailureResult.exceptionOrNull(value) != null) {
            delegate.error("network", null, null);
         }
      }
   }

   @Override
   public final void error(String errorCode, String errorMsg, Object errorDetails) {
      if (!this.replied.get()) {
         this.delegate.error(errorCode, errorMsg, errorDetails);
      }
   }

   @Override
   public final void notImplemented() {
      if (!this.replied.get()) {
         this.delegate.notImplemented();
      }
   }
}
