/*
 * Builds async Handlers, which are not held back by sync barriers, using the API each Android
 * version offers. The static initializer tries this on the main looper at class load and catches
 * any failure.
 */
package unnamed;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import java.lang.reflect.Constructor;

public abstract class MainHandlers {
   private static volatile Choreographer choreographer;

   static {
      Object result;
      try {
         // A failure is wrapped rather than thrown, so class initialization still completes.
         result = new HandlerDispatcher(createHandler(Looper.getMainLooper()), false);
      } catch (Throwable e) {
         result = new Failure(e);
      }

      // A Failure becomes null here.
      HandlerDispatcher dispatcher = (HandlerDispatcher) (result instanceof Failure ? null : result);
   }

   public static final Handler createHandler(Looper looper) {
      try {
         // API 28 and above provide Handler.createAsync, called by reflection.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Object handler = Handler.class.getDeclaredMethod("createAsync", new Class[]{Looper.class}).invoke(null, looper);
            handler.getClass();
            return (Handler) handler;
         }

         Constructor<Handler> constructor;
         try {
            // Below 28 the hidden three-argument constructor takes the async flag; if it does not
            // exist, a plain synchronous Handler is returned.
            constructor = Handler.class.getDeclaredConstructor(new Class[]{Looper.class, Handler.Callback.class, Boolean.TYPE});
         } catch (NoSuchMethodException e) {
            return new Handler(looper);
         }

         return constructor.newInstance(looper, null, Boolean.TRUE);
      } catch (Throwable e) {
         // sneakyThrow itself throws, so this throw never runs; it only tells the compiler the
         // method ends here.
         throw sneakyThrow(e);
      }
   }

   // Rethrows any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
