/*
 * Job contract that adds cancel with a CancellationException cause and exposes the shared JobKeys
 * instance as Key for lookups.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public interface CancellableJob extends JobBase {
    public static final JobKeys Key = JobKeys.INSTANCE;

    void cancel(CancellationException cancellationException);
}
