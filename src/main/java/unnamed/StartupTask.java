/*
 * Runs one of four static calls that take the context, chosen by op. op 0 and 1 call two methods
 * on AppCompatDelegate. op 2 calls one method on ProfileInstallerInitializer, and any other value
 * calls another method on it.
 */
package unnamed;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.profileinstaller.ProfileInstallerInitializer;

public final class StartupTask implements Runnable {
   public final byte op;
   public final Context context;

   public StartupTask(Context context, byte op) {
      this.op = op;
      this.context = context;
   }

   @Override
   public final void run() {
      switch(this.op) {
      case 0:
         AppCompatDelegate.a(this.context);
         return;
      case 1:
         AppCompatDelegate.b(this.context);
         return;
      case 2:
         ProfileInstallerInitializer.b(this.context);
         return;
      default:
         ProfileInstallerInitializer.a(this.context);
         return;
      }
   }
}
