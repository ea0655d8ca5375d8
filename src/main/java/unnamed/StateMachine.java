/*
 * Tracks a VPN connection's lifecycle with a generation counter. Callers capture a generation and
 * later pass it back, and the checks succeed only when both the generation and the state still
 * match. A stop raises the generation, so checks made with a value from before that stop then
 * fail. Every method locks on the instance.
 */
package unnamed;

public final class StateMachine {
    /**
     * Within this class, only beginStopping raises it, by one for each stop that actually begins.
     */
    public long generation;
    public ConnectionState state;
    public String message;
    public VpnErrorType errorReason;
    public boolean restartRequested;

    /**
     * Clears restartRequested first in every branch. If already STOPPING, it returns (generation,
     * false, false) and changes nothing else. Otherwise clearError clears message and sets
     * errorReason to FAILED, even when the state is STOPPED, which then returns (generation,
     * false, true). Any other state moves to STOPPING under a new generation: from RUNNING at
     * generation 4 the result is (5, true, false).
     */
    public final synchronized StopTransition beginStopping(boolean clearError) {
        this.restartRequested = false;
        if (this.state == ConnectionState.STOPPING) {
            return new StopTransition(this.generation, false, false);
        }
        if (clearError) {
            this.message = "";
            this.errorReason = VpnErrorType.FAILED;
        }
        if (this.state == ConnectionState.STOPPED) {
            return new StopTransition(this.generation, false, true);
        }
        this.generation++;
        this.state = ConnectionState.STOPPING;
        return new StopTransition(this.generation, true, false);
    }

    /**
     * Both parts must match; a generation captured before a stop returns false even if the state
     * is RUNNING again.
     */
    public final synchronized boolean isRunning(long expectedGeneration) {
        if (expectedGeneration == this.generation) {
            if (this.state == ConnectionState.RUNNING) {
                return true;
            }
        }
        return false;
    }

    public final synchronized boolean isStarting(long expectedGeneration) {
        if (expectedGeneration == this.generation) {
            if (this.state == ConnectionState.STARTING) {
                return true;
            }
        }
        return false;
    }

    public final synchronized boolean isStopped(long expectedGeneration) {
        if (expectedGeneration == this.generation) {
            if (this.state == ConnectionState.STOPPED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Succeeds only while the state is still STARTING under the same generation, so a failure
     * reported after a stop is ignored. The move to STOPPED keeps the generation, so isStopped
     * with the same value then returns true, and message and errorReason describe this failure.
     */
    public final boolean markStartFailed(long expectedGeneration, String newMessage, VpnErrorType newErrorReason) {
        synchronized (this) {
            if (expectedGeneration == this.generation) {
                if (this.state == ConnectionState.STARTING) {
                    this.state = ConnectionState.STOPPED;
                    this.message = newMessage;
                    this.errorReason = newErrorReason;
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns null unless RUNNING, so a caller gets the state test and the generation in one
     * locked read.
     */
    public final synchronized Long getRunningGeneration() {
        Long runningGeneration = null;
        synchronized (this) {
            if (this.state == ConnectionState.RUNNING) {
                runningGeneration = Long.valueOf(this.generation);
            }
        }
        return runningGeneration;
    }

    public final synchronized ConnectionState getState() {
        return this.state;
    }
}
