/*
 * Immutable value pairing a generation number with two flags; equals, hashCode and toString each
 * cover all three fields in declaration order.
 */
package unnamed;

public final class StopTransition {
    public final long generation;
    public final boolean startCleanup;
    public final boolean alreadyStopped;

    public StopTransition(long generation, boolean startCleanup, boolean alreadyStopped) {
        this.generation = generation;
        this.startCleanup = startCleanup;
        this.alreadyStopped = alreadyStopped;
    }


    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof StopTransition) {
                StopTransition that = (StopTransition) other;
                if (this.generation != that.generation) {
                    return false;
                } else if (this.startCleanup != that.startCleanup) {
                    return false;
                } else {
                    return this.alreadyStopped == that.alreadyStopped;
                }
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        // The fields are combined with the multiply-by-31 scheme in declaration order, so objects
        // that are equal under equals always hash the same.
        int result = Long.hashCode(this.generation);
        result = result * 31 + Boolean.hashCode(this.startCleanup);
        return result * 31 + Boolean.hashCode(this.alreadyStopped);
    }

    @Override
    public final String toString() {
        // With generation 4, cleanup true and not already stopped, this gives
        // StopTransition(generation=4, startCleanup=true, alreadyStopped=false).
        return "StopTransition(generation=" + this.generation + ", startCleanup=" + this.startCleanup + ", alreadyStopped=" + this.alreadyStopped + ")";
    }
}
