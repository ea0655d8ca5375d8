/*
 * A context element under the EXCEPTION_HANDLER key that hands an uncaught throwable to the thread
 * pre-handler, on API levels below 28 only. The getter is found once by reflection on Thread and
 * cached. On 28 and above, handleUncaught does nothing.
 */
package unnamed;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class ExceptionHandlerImpl extends ContextElement implements ExceptionHandler {
   /**
    * Holding this object means the lookup has not run yet; after the first call it holds the
    * Method, or null if the lookup failed.
    */
   private volatile Object _preHandler = this;

   public ExceptionHandlerImpl() {
      super(ContextKeys.EXCEPTION_HANDLER);
   }

   public final void handleUncaught(Throwable exception) throws IllegalAccessException, InvocationTargetException {
      if (Build.VERSION.SDK_INT < 28) {
         Object cached = this._preHandler;
         Thread.UncaughtExceptionHandler handler = null;
         Method method;
         // A cached null also lands here, so a failed lookup is not repeated.
         if (cached != this) {
            method = (Method)cached;
         } else {
            // Looks up the hidden pre-handler getter once and caches the result.
            try {
               method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
               // The method is called with a null receiver and without setAccessible, so it must
               // be static and public, or it is discarded.
               if (!Modifier.isPublic(method.getModifiers()) || !Modifier.isStatic(method.getModifiers())) {
                  method = null;
               }
            } catch (Throwable e) {
               method = null;
            }

            // Two threads may both do the lookup at once; each stores the same result, so the race
            // only costs time.
            this._preHandler = method;
         }

         Object preHandler;
         if (method != null) {
            preHandler = method.invoke(null);
         } else {
            preHandler = null;
         }

         // A null or other-typed return fails instanceof, so nothing is called.
         if (preHandler instanceof Thread.UncaughtExceptionHandler) {
            handler = (Thread.UncaughtExceptionHandler)preHandler;
         }

         if (handler != null) {
            handler.uncaughtException(Thread.currentThread(), exception);
         }
      }
   }
}
