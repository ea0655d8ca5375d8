/*
 * Routes an Android callback value to one of four static FragmentManager methods, chosen by kind
 * at construction. The value is cast to the type that kind expects: Configuration for 0, Integer
 * for 1, MultiWindowModeChangedInfo for 2 and PictureInPictureModeChangedInfo for any other kind.
 * A value of the wrong type therefore throws ClassCastException.
 */
package unnamed;

import android.content.res.Configuration;

import androidx.core.app.MultiWindowModeChangedInfo;
import androidx.core.app.PictureInPictureModeChangedInfo;
import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentManager;

public final class FragmentManagerConsumer implements Consumer {
   public final byte kind;
   public final FragmentManager manager;

   public FragmentManagerConsumer(FragmentManager manager, byte kind) {
      this.kind = kind;
      this.manager = manager;
   }

   @Override
   public final void accept(Object value) {
      switch (this.kind) {
         case 0:
            FragmentManager configManager = this.manager;
            FragmentManager.e(configManager, (Configuration)value);
            break;
         case 1:
            FragmentManager levelManager = this.manager;
            FragmentManager.a(levelManager, (Integer)value);
            break;
         case 2:
            FragmentManager windowManager = this.manager;
            FragmentManager.d(windowManager, (MultiWindowModeChangedInfo)value);
            break;
         default:
            FragmentManager pipManager = this.manager;
            FragmentManager.c(pipManager, (PictureInPictureModeChangedInfo)value);
      }
   }
}
