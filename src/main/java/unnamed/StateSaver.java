/*
 * SavedStateProvider whose saveState returns the Bundle from one of four static calls chosen by
 * kind, with target cast to the matching type: ComponentActivity for 0, FragmentActivity for 1,
 * FragmentManager for 2 and SavedStateHandle for any other value.
 */
package unnamed;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.SavedStateHandle;
import androidx.savedstate.SavedStateRegistry;

public final class StateSaver implements SavedStateRegistry.SavedStateProvider {
   public final byte kind;
   public final Object target;

   public StateSaver(Object target, byte kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final Bundle saveState() {
      byte kind;
      Bundle state;
      // A target of the wrong type for kind throws ClassCastException.
      if ((kind = this.kind) != 0) {
         if (kind != 1) {
            if (kind != 2) {
               state = SavedStateHandle.a((SavedStateHandle)this.target);
            } else {
               state = FragmentManager.b((FragmentManager)this.target);
            }
         } else {
            state = FragmentActivity.f((FragmentActivity)this.target);
         }
      } else {
         state = ComponentActivity.b((ComponentActivity)this.target);
      }

      return state;
   }
}
