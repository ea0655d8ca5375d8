/*
 * Delivers one snapshot of device readings to a PerformanceMonitorCallback: first both CPU values
 * together, then memory usage, then thermal status. The thermal update is sent only on Android Q
 * (API 29) and later; on older versions thermalStatus is never passed on.
 */
package unnamed;

import android.os.Build;

import com.varbto.utils.performance.DevicePerformanceGrader;

public final class PerformanceUpdateTask implements Runnable {
   public final DevicePerformanceGrader.PerformanceMonitorCallback callback;
   public final float cpuPrimary;
   public final float cpuSecondary;
   public final float memoryUsage;
   public final int thermalStatus;

   public PerformanceUpdateTask(DevicePerformanceGrader.PerformanceMonitorCallback callback, float cpuPrimary, float cpuSecondary, float memoryUsage, int thermalStatus) {
      this.callback = callback;
      this.cpuPrimary = cpuPrimary;
      this.cpuSecondary = cpuSecondary;
      this.memoryUsage = memoryUsage;
      this.thermalStatus = thermalStatus;
   }

   @Override
   public final void run() {
      DevicePerformanceGrader.PerformanceMonitorCallback target = this.callback;
      float first = this.cpuPrimary;
      float second = this.cpuSecondary;
      target.onCpuUpdate(first, second);
      target.onMemoryUpdate(this.memoryUsage);
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         target.onThermalUpdate(this.thermalStatus);
      }

   }
}
