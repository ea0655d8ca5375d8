/*
 * Schedules delayed retries of an ad load per request key and cancels them. Two concurrent maps
 * keyed by the request key hold the attempt count and the pending future. scheduleRetry raises the
 * count and schedules a RetryTask with a linearly growing delay until the policy's maximum is
 * passed. cancelRetry clears both entries, so the next scheduleRetry starts again at attempt 1.
 * Any exception in either method is swallowed.
 */
package com.anythink.core.common.loader;

import android.text.TextUtils;

import com.anythink.core.common.util.task.ConfigReporter;
import com.anythink.core.common.util.task.ExecutorConfig;
import com.anythink.core.common.util.task.ExecutorTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

public class RetryScheduler {
    private static final String TAG = "e";

    private final Map<String, Integer> retryCounts = new ConcurrentHashMap<>();
    private final Map<String, ScheduledFuture<?>> retryFutures = new ConcurrentHashMap<>();

    public final void scheduleRetry(LoadInfo adInfo, LoadCallback callback) {
        try {
            RetryPolicy policy = adInfo != null ? adInfo.retryPolicy : null;
            // A missing load info, a missing policy or a policy reporting disabled ends here with
            // nothing scheduled or counted.
            if (policy == null || !policy.isEnabled(16, adInfo.requestKey)) {
                return;
            }

            String requestKey = adInfo.requestKey;

            // Compute and persist the current retry attempt count
            Integer lastCount = retryCounts.get(requestKey);
            int nextCount = (lastCount != null ? lastCount + 1 : 1);
            adInfo.retryCount = nextCount;
            retryCounts.put(requestKey, nextCount);

            // Stop once the maximum retry count is exceeded
            int maxRetry = policy.getMaxRetryCount();
            // With a maximum of 3, attempts 1 to 3 are scheduled and the fourth call returns,
            // though the count 4 stays stored.
            if (nextCount > maxRetry) {
                return;
            }

            // Delay grows linearly with the attempt number
            long nextDelay = policy.getRetryInterval() * nextCount;

            ExecutorTask task = new ExecutorTask(ExecutorConfig.AD_LOAD_RETRY, new RetryTask(adInfo, callback));

            ConfigReporter handler = ConfigReporter.getInstance();
            ScheduledFuture<?> future = handler.schedule(task, nextDelay);
            // Replaces any earlier future stored for the key, so cancelRetry only reaches the
            // latest one.
            retryFutures.put(requestKey, future);
        } catch (Throwable ignored) {
            // Errors are ignored
        }
    }

    public final void cancelRetry(LoadInfo adInfo) {
        if (adInfo == null) {
            return;
        }
        String requestKey = adInfo.requestKey;
        if (TextUtils.isEmpty(requestKey)) {
            return;
        }

        try {
            adInfo.retryCount = 0;
            retryCounts.remove(requestKey);
            ScheduledFuture<?> future = retryFutures.remove(requestKey);

            ConfigReporter.getInstance();
            ConfigReporter.cancel(future);
        } catch (Throwable ignored) {
            // Errors are ignored
        }
    }
}
