/*
 * Runs one runtime query chosen by kind and wraps the runtime's JSON answer, parsed into a map, in
 * a RuntimeResponse. All three kinds share that final parsing step.
 */
package unnamed;

import bridge.Bridge;

import com.eldelio.client.MainActivity;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

/**
 * Runtime queries whose answer goes back to Dart as the runtime sent it, parsed into a map.
 * Arguments come from the call's map:
 * - connectionStatus: "timeout_ms", how long the runtime may wait for a settled connection, in
 *   milliseconds (absent means 0, answer at once).
 * - rewardStart (kind 0): the whole map, sent to the runtime as JSON, as initialize does.
 * - rewardStatus (kind 1): "id", the reward session id that rewardStart answered.
 */
public final class ConnectionStatusTask implements Function0 {
    // 2 for connectionStatus; 0 and 1 for the reward calls.
    public final byte kind;
    public final Map arguments;

    /**
     * The activity argument is not kept. This constructor always builds the connectionStatus kind.
     */
    public ConnectionStatusTask(Map arguments, MainActivity activity) {
        this.kind = 2;
        this.arguments = arguments;
    }

    public ConnectionStatusTask(Map arguments, byte kind) {
        this.kind = kind;
        this.arguments = arguments;
    }

    @Override
    public final Object invoke() {
        String answer;
        switch (this.kind) {
            case 0:
                // The whole map becomes JSON, so every key the call carried is passed on, not only
                // the known ones.
                answer = Bridge.startReward(new JSONObject(this.arguments).toString());
                break;
            case 1:
                answer = Bridge.rewardStatus((String) this.arguments.get("id"));
                break;
            default: {
                Object timeout = this.arguments.get("timeout_ms");
                // Any Number is accepted and widened to long. For example, 1500 becomes
                // 1,500,000,000 nanoseconds on the next line.
                long timeoutMs = timeout == null ? 0L : ((Number) timeout).longValue();
                answer = Bridge.connectionStatus(TimeUnit.MILLISECONDS.toNanos(timeoutMs));
                break;
            }
        }
        return new RuntimeResponse(SharedHelpers.jsonObjectToMap(SharedHelpers.parseIpcJson(answer)));
    }
}
