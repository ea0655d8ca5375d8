/*
 * Worker job that ProbeSampler posts for a timed-out probe seen on the main thread; running it
 * only calls onMainThreadTimeout.
 */
package com.anythink.core.common.monitor.anr;

public final class ProbeTimeoutTask implements Runnable {
    final ProbeSampler owner;
    final MainThreadEvent event;

    public ProbeTimeoutTask(ProbeSampler sampler, MainThreadEvent probe) {
        owner = sampler;
        event = probe;
    }

    @Override
    public final void run() {
        ProbeSampler.onMainThreadTimeout();
    }
}
