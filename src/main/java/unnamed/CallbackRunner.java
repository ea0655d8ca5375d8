/*
 * Runnable that passes target, code and data to one of three static calls chosen by kind: 0 and 1
 * go to two ProfileInstaller methods with a DiagnosticsCallback target, and any other kind to a
 * DeviceProfileWriter method.
 */
package unnamed;

import androidx.profileinstaller.DeviceProfileWriter;
import androidx.profileinstaller.ProfileInstaller;

public final class CallbackRunner implements Runnable {
   public final byte kind;
   public final Object target;
   public final int code;
   public final Object data;

   public CallbackRunner(Object target, int code, Object data, byte kind) {
      this.kind = kind;
      this.target = target;
      this.code = code;
      this.data = data;
   }

   @Override
   public final void run() {
      byte kind;
      // A target of the wrong type for kind throws ClassCastException.
      if ((kind = this.kind) != 0) {
         if (kind != 1) {
            DeviceProfileWriter.a((DeviceProfileWriter)this.target, this.code, this.data);
         } else {
            ProfileInstaller.b((ProfileInstaller.DiagnosticsCallback)this.target, this.code, this.data);
         }
      } else {
         ProfileInstaller.a((ProfileInstaller.DiagnosticsCallback)this.target, this.code, this.data);
      }
   }
}
