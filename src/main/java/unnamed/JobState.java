package unnamed;

public final class JobState {
    public boolean cancelled;
    public AdDisplayStatus status;
    public boolean resumed;
    public boolean handled;

    /**
     * Only FINISHED counts. A null status is not finished.
     */
    public final boolean isFinished() {
        return this.status == AdDisplayStatus.FINISHED;
    }
}
