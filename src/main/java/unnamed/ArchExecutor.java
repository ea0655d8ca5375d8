/*
 * Executor whose fixed kind byte routes each runnable: kinds 0 and 1 hand it to ArchTaskExecutor.a
 * and ArchTaskExecutor.b, and any other kind runs it immediately on the calling thread.
 */
package unnamed;

import androidx.arch.core.executor.ArchTaskExecutor;

import java.util.concurrent.Executor;

public final class ArchExecutor implements Executor {
    public final byte kind;

    public ArchExecutor(byte kind) {
        this.kind = kind;
    }

    @Override
    public final void execute(Runnable runnable) {
        switch (this.kind) {
            case 0:
                ArchTaskExecutor.a(runnable);
                return;
            case 1:
                ArchTaskExecutor.b(runnable);
                return;
            default:
                runnable.run();
                return;
        }
    }
}
