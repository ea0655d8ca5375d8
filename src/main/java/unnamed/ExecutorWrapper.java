/*
 * An Executor whose behaviour is fixed by the kind byte given at construction. Kinds 0 and 1
 * forward the task to two ArchTaskExecutor methods. Kind 2 runs the task at once on the calling
 * thread, and any other value hands it to an ad SDK method.
 */
package unnamed;

import androidx.arch.core.executor.ArchTaskExecutor;

import java.util.concurrent.Executor;

public final class ExecutorWrapper implements Executor {
    public final byte kind;

    public ExecutorWrapper(byte kind) {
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
            case 2:
                runnable.run();
                return;
            default:
                com.anythink.core.common.w.t.c(runnable);
                return;
        }
    }
}
