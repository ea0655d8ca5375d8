/*
 * Answers Flutter method-channel calls about ads in one of two modes, fixed by which constructor
 * built the handler. Kind 0 replies to "ready" with whether the splash controller's job has
 * displayed its ad or finished. Kind 1 handles "show" and "cancel" for reward videos through the
 * shared AppState's rewardLoader, and both are keyed by an attempt_id string. Arguments are read
 * from a Map, and an entry that is missing or is not a String counts as null. A null required
 * entry fails the call with "invalid_ad_request", and any other method name gets notImplemented.
 */
package unnamed;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.Objects;

public final class AdMethodCallHandler implements MethodChannel.MethodCallHandler {
   /**
    * 0 selects the splash readiness handler and 1 selects the reward-video handler; the two
    * constructors set only these two values.
    */
   public final byte kind;
   public final AppState appState;

   /**
    * Builds the reward-video handler (kind 1).
    */
   public AdMethodCallHandler(AppState appState, MethodChannel channel) {
      this.kind = 1;
      this.appState = appState;
   }

   /**
    * Builds the splash readiness handler (kind 0).
    */
   public AdMethodCallHandler(AppState appState) {
      this.kind = 0;
      this.appState = appState;
   }

   @Override
   public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
      switch (this.kind) {
         case 0:
            AppState state = this.appState;
            // getClass() on call and result acts as a null check, so a null argument throws
            // NullPointerException before any reply is sent.
            call.getClass();
            result.getClass();
            // Ready once the splash ad is displayed or the splash is over. Any other method gets
            // notImplemented.
            if(Objects.equals(call.method, "ready")) {
               boolean ready = true;
               JobState jobState = state.splashController.state;
               // Example: status DISPLAYED replies true whether or not the job has finished; any
               // other status replies false unless isFinished() is true.
               if(jobState.status != AdDisplayStatus.DISPLAYED && !jobState.isFinished()) {
                  ready = false;
               }

               result.success(ready);
            } else {
               result.notImplemented();
            }
            break;
         // Reached for every kind other than 0, which in practice is kind 1.
         default:
            AppState owner = this.appState;
            call.getClass();
            result.getClass();
            Object value = call.arguments;
            Map arguments;
            // An arguments value that is not a Map, including null, is treated as no arguments, so
            // every lookup below yields null.
            if(value instanceof Map) {
               arguments = (Map)value;
            } else {
               arguments = null;
            }

            if(arguments != null) {
               value = arguments.get("attempt_id");
            } else {
               value = null;
            }

            String attemptId;
            if(value instanceof String) {
               attemptId = (String)value;
            } else {
               attemptId = null;
            }

            if(Objects.equals(call.method, "cancel")) {
               if(attemptId == null) {
                  result.error("invalid_ad_request", null, null);
               } else {
                  RewardVideoLoader loader = owner.rewardLoader;
                  loader.getClass();
                  RewardVideoController pending = loader.pendingLoad;
                  if(pending != null) {
                     // only interrupt the load that belongs to this attempt and is still running
                     if(!pending.placementId.equals(attemptId) || !pending.state.isActive()) {
                        pending = null;
                     }

                     if(pending != null) {
                        pending.finish("interrupted");
                     }
                  }

                  // cancel replies success with null even when nothing is pending or the pending
                  // load belongs to another attempt.
                  result.success(null);
               }
            } else if(!Objects.equals(call.method, "show")) {
               result.notImplemented();
            } else {
               if(arguments != null) {
                  value = arguments.get("user_id");
               } else {
                  value = null;
               }

               // A user_id of any other type is dropped here, so the cast below only ever sees a
               // String or null.
               if(!(value instanceof String)) {
                  value = null;
               }

               String userId = (String)value;
               if(arguments != null) {
                  value = arguments.get("extra_data");
               } else {
                  value = null;
               }

               String extraData;
               if(value instanceof String) {
                  extraData = (String)value;
               } else {
                  extraData = null;
               }

               // All three strings are required; for example a show call with user_id and
               // extra_data but no attempt_id is refused before any load starts.
               if(userId == null || extraData == null || attemptId == null) {
                  result.error("invalid_ad_request", null, null);
                  return;
               }

               Object outcome;
               // A throw from loadRewardVideo is captured as a FailureResult rather than escaping
               // onMethodCall.
               try {
                  AppState target = this.appState;
                  target.rewardLoader.loadRewardVideo(userId, extraData, attemptId);
                  UnitValue done = UnitValue.INSTANCE;
                  outcome = done;
               } catch (Throwable error) {
                  outcome = new FailureResult(error);
               }

               // Exactly one reply is sent: success when the load returned normally, otherwise
               // "ad_unavailable".
               if(!(outcome instanceof FailureResult)) {
                  UnitValue unit = (UnitValue)outcome;
                  result.success(null);
               }

               if(FailureResult.exceptionOrNull(outcome) != null) {
                  result.error("ad_unavailable", null, null);
               }
            }
      }

   }
}
