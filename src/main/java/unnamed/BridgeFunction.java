package unnamed;

import android.app.Activity;

import com.eldelio.client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function1;

/**
 * Function1 with two behaviours chosen by kind. first, second and the argument are cast per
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
      UnitValue done = UnitValue.INSTANCE;
      Object secondValue = this.second;
      Object firstValue = this.first;
      switch (this.kind) {
         case 1:
            MainActivity activity = (MainActivity)firstValue;
            MethodChannel.Result methodResult = (MethodChannel.Result)secondValue;
            // The outcome TunService completed the request with: the runtime's JSON answer, or a
            // FailureResult.
            Object outcome = argument;
            int initial = MainActivity.initialValue;
            outcome.getClass();
            Object reply;
            if (outcome instanceof FailureResult) {
               reply = outcome;
            } else {
               try {
                  reply = MainActivity.applyServiceState(SharedHelpers.parseIpcJson((String)outcome));
               } catch (Throwable error) {
                  reply = new FailureResult(error);
               }
            }

            // Exactly one of success or replyError runs: success with the merged answer, or
            // replyError with the request's failure or the failure to build the answer.
            if(!(reply instanceof FailureResult)) {
               methodResult.success(reply);
            }

            Throwable failure = FailureResult.exceptionOrNull(reply);
            if(failure != null) {
               activity.replyError(methodResult, failure);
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
