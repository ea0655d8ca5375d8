package unnamed;

import com.varbto.utils.performance.DevicePerformanceGrader;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory2 implements ThreadFactory {
    public final byte kind;

    public NamedThreadFactory2(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread;
        byte b = this.kind;
        // Kind 0 lets DevicePerformanceGrader build the thread. Kinds 1 and 2 get fixed purpose
        // names, and every other kind, including negative ones, is named "eldelio-update".
        switch (b) {
            case 0:
                thread = DevicePerformanceGrader.a(runnable);
                break;
            case 1:
                return new Thread(runnable, "eldelio-runtime-lifecycle");
            case 2:
                return new Thread(runnable, "eldelio-control-sync");
            default:
                thread = new Thread(runnable, "eldelio-update");
                break;
        }
        return thread;
    }
}
