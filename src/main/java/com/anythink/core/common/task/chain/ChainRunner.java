/*
 * Runs a list of steps one at a time, giving each step a new runner for the next index and calling
 * finish on the state's finishable once the list is exhausted or a step throws.
 */
package com.anythink.core.common.task.chain;

import java.util.List;

public final class ChainRunner implements Chainable {

    private final List<ChainStep> steps;
    private final int index;

    private volatile boolean finished;
    private final LoadState state;

    public ChainRunner(List<ChainStep> steps, LoadState state, int index) {
        this.steps = steps;
        this.state = state;
        this.index = index;
    }

    private void finishOnce(LoadState state) {
        if (finished || state == null) return;
        if (state.finishable == null) return;

        // The flag lives on this runner only; the runner built for the next index starts with its
        // own.
        finished = true;
        state.finishable.finish();
    }

    @Override
    public final void proceed(LoadState state) {
        try {
            if (steps != null && index >= steps.size()) {
                finishOnce(state);
                return;
            }
            ChainStep step = steps.get(index);
            step.execute(new ChainRunner(steps, state, index + 1));
        } catch (Throwable e) {
            finishOnce(state);
        }
    }

    @Override
    public final LoadState getState() {
        return state;
    }
}
