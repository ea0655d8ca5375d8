/*
 * OnSuccessListener that ignores the result it receives.
 */
package unnamed;

import com.google.android.play.core.tasks.OnSuccessListener;

public final class SuccessListener implements OnSuccessListener {
   @Override
   public final void onSuccess(Object result) {
   }
}
