/*
 * Lets TimeoutSampler read time from a ProbeSampler.Clock by passing its wall-time and uptime
 * calls through unchanged.
 */
package com.anythink.core.common.monitor.anr;

public final class ClockAdapter implements TimeoutSampler.SampleClock {
    final ProbeSampler.Clock clock;

    public ClockAdapter(ProbeSampler.Clock clock) {
        this.clock = clock;
    }

    @Override
    public final long getWallTime() {
        return clock.wallTimeMillis();
    }

    @Override
    public final long getUptime() {
        return clock.uptimeMillis();
    }
}
