package unnamed;

public final class JobState {
    public boolean cancelled;
    public AdDisplayStatus state;
    public boolean resumed;
    public boolean handled;

    /**
     * Only FINISHED counts. A null state is not finished.
     */
    public final boolean isFinished() {
        return this.state == AdDisplayStatus.FINISHED;
    }
}
