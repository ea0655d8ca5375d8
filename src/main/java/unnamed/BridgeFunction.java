package unnamed;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.eldelio.client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function1;

/**
 * Function1 with three behaviours chosen by kind. first, second and the argument are cast per
 * kind, so a mismatch throws ClassCastException.
 */
public final class BridgeFunction implements Function1 {
   public final byte kind;
   public final Object first;
   public final Object second;

   public BridgeFunction(Object first, Object second, byte kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
   }

   @Override
   public final Object invoke(Object argument) {
      byte[] iconBytes = null;
      Unit done = Unit.INSTANCE;
      Object secondValue = this.second;
      Object firstValue = this.first;
      switch (this.kind) {
         case 0:
            ClosableResource encoder = (ClosableResource)firstValue;
            PackageManager manager = (PackageManager)secondValue;
            ApplicationInfo info = (ApplicationInfo)argument;
            info.getClass();
            try {
               Drawable icon = manager.getApplicationIcon(info);
               icon.getClass();
               // The flag is true when the app declares no icon resource, meaning info.icon is 0.
               iconBytes = encoder.encodeIcon(icon, info.icon == 0);
            } catch (Exception ignored) {
            }
            // Any exception while loading or encoding the icon leaves null as the result.
            return iconBytes;
         case 1:
            MainActivity activity = (MainActivity)firstValue;
            MethodResult methodResult = (MethodResult)secondValue;
            NullChecks outcome = (NullChecks)argument;
            int initial = MainActivity.initialValue;
            outcome.getClass();
            Object reply;
            try {
               reply = MainActivity.buildReply(Closeables.decode(null));
            } catch (Throwable error) {
               reply = new FailureResult(error);
            }

            // Exactly one of success or replyError runs for the reply.
            if(!(reply instanceof FailureResult)) {
               methodResult.success(reply);
            }

            Throwable failure = NullChecks.exceptionOrNull(reply);
            if(failure != null) {
               activity.replyError(methodResult, failure);
            }

            Throwable otherFailure = NullChecks.exceptionOrNull(null);
            if(otherFailure != null) {
               activity.replyError(methodResult, otherFailure);
            }

            return done;
         default:
            Activity hostActivity = (MainActivity)firstValue;
            MethodChannel channel = (MethodChannel)secondValue;
            ConnectionState connectionState = (ConnectionState)argument;
            int initialState = MainActivity.initialValue;
            connectionState.getClass();
            // Channel work is posted to the UI thread, since Flutter platform channel calls must
            // run on the main thread.
            hostActivity.runOnUiThread(new DispatchTask(hostActivity, channel, (byte)9));
            return done;
      }
   }
}
