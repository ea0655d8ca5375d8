/*
 * FileFilter whose kind byte picks the test applied to each file. Kind 0 defers to
 * DevicePerformanceGrader.a and every other kind to s.d, and their answers are returned unchanged.
 */
package unnamed;

import com.varbto.utils.performance.DevicePerformanceGrader;

import java.io.File;
import java.io.FileFilter;

public final class GraderFileFilter implements FileFilter {
    public final byte kind;

    public GraderFileFilter(byte kind) {
        this.kind = kind;
    }

    @Override
    public final boolean accept(File file) {
        boolean accepted;
        switch (this.kind) {
            case 0:
                accepted = DevicePerformanceGrader.a(file);
                break;
            default:
                accepted = com.dalrilor.fusion.s.d(file);
                break;
        }
        return accepted;
    }
}
