/*
 * A deferred task whose work is chosen by the kind byte. Kind 0 serializes a preference map to
 * JSON, takes a permit from TunService.requestPermits and stores a PreferenceRequest under a new
 * id. It then starts TunService with that id, and replies with an error through MainActivity when
 * no permit is free. Any other kind runs the stored Function0 only while the RewardVideoLoader
 * still holds the given controller as pendingLoad, so actions meant for a replaced or finished
 * load are dropped.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.eldelio.client.MainActivity;
import com.eldelio.client.TunService;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.Semaphore;

import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public final class PreferenceUpdateTask implements Function0 {
    public final byte kind;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Which fields are read depends on kind. Kind 0 expects a Map, a MainActivity and a
     * MethodChannel.Result; every other kind expects a RewardVideoLoader, a RewardVideoController
     * and a Function0.
     */
    public PreferenceUpdateTask(Object first, Object second, Object third, byte kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                Map map = (Map) this.first;
                MainActivity mainActivity = (MainActivity) this.second;
                MethodChannel.Result methodResult = (MethodChannel.Result) this.third;
                String json = new JSONObject(map).toString();
                json.getClass();
                Object result = UnitValue.INSTANCE;
                // A destroyed activity takes the throwIllegalState path, and the call fails through replyError.
                if (!mainActivity.destroyed.get()) {
                    Context applicationContext = mainActivity.getApplicationContext();
                    applicationContext.getClass();
                    // The activity and the Flutter result are paired here; the queue-full path
                    // below reads them back from first and second to send the error reply.
                    BridgeFunction callback = new BridgeFunction(mainActivity, methodResult, (byte) 1);
                    Semaphore semaphore = TunService.requestPermits;
                    // requestPermits limits how many preference requests can be outstanding. When no
                    // permit is free, the caller gets an error reply and nothing is queued.
                    if (!semaphore.tryAcquire()) {
                        IllegalStateException queueFull = new IllegalStateException("preference update queue is full");
                        // Wrapping queueFull and reading exceptionOrNull follows the same pattern
                        // as the start failure below, so replyError receives this exception.
                        FailureResult failureResult = new FailureResult(queueFull);
                        MainActivity mainActivity2 = (MainActivity) callback.first;
                        MethodChannel.Result methodResult2 = (MethodChannel.Result) callback.second;
                        Throwable t = FailureResult.exceptionOrNull(failureResult);
                        if (t != null) {
                            mainActivity2.replyError(methodResult2, t);
                        }
                    } else {
                        // The id from requestIds links the Intent extra to the entry in
                        // pendingPreferenceRequests. The entry holds a release of the acquired semaphore
                        // permit.
                        long requestId = TunService.requestIds.incrementAndGet();
                        TunService.pendingPreferenceRequests.put(requestId, new PreferenceRequest(json, callback, new BoundMethodRef(0, semaphore, Semaphore.class, "release", "release()V", 0, (byte) 6)));
                        Object startResult;
                        try {
                            // Only the request id travels in the Intent. The JSON string stays in
                            // pendingPreferenceRequests under that id.
                            Intent putExtra = new Intent(applicationContext, TunService.class).setAction("com.eldelio.SET_PREFERENCES").putExtra("preference_request_id", requestId);
                            // Only a thrown exception is wrapped as a failure here; the value that
                            // startService returns is not examined.
                            startResult = applicationContext.startService(putExtra);
                        } catch (Throwable th) {
                            startResult = new FailureResult(th);
                        }
                        Throwable startFailure = FailureResult.exceptionOrNull(startResult);
                        if (startFailure != null) {
                            // Long.valueOf matches the boxed key that put stored. If the entry is
                            // already gone, remove returns null and no second completion happens.
                            PreferenceRequest request = (PreferenceRequest) TunService.pendingPreferenceRequests.remove(Long.valueOf(requestId));
                            if (request != null) {
                                request.complete(new FailureResult(startFailure));
                            }
                        }
                    }
                } else {
                    Preconditions.throwIllegalStateMessage("Check failed.");
                    result = null;
                }
                // UnitValue.INSTANCE is returned on every path that does not throw, including
                // queue-full and start failure, so errors reach Flutter only through the callback.
                return result;
            default:
                RewardVideoLoader rewardVideoLoader = (RewardVideoLoader) this.first;
                RewardVideoController rewardVideoController = (RewardVideoController) this.second;
                Function0 function0 = (Function0) this.third;
                // This is a reference comparison. Once pendingLoad is cleared or set to another
                // controller, the task does nothing but still returns UnitValue.
                if (rewardVideoLoader.pendingLoad == rewardVideoController) {
                    function0.invoke();
                }
                return UnitValue.INSTANCE;
        }
    }
}
