package unnamed;

import android.content.Context;

import com.eldelio.client.MainActivity;

import java.util.Arrays;

import kotlin.jvm.functions.Function0;

public final class ClearKeyCallback implements Function0 {
   public final MainActivity activity;

   public ClearKeyCallback(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final Object invoke() {
      InstallationIdentity store = InstallationIdentity.defaultInstance;
      Context context = this.activity.getApplicationContext();
      context.getClass();
      // A null key fails the call; otherwise the key is wiped and null is returned.
      byte[] key = store.getInstallationIdentity(context, true);
      if(key == null) {
         Preconditions.throwIllegalStateMessage("Required value was null.");
         return null;
      } else {
         // wipe the key material once it is no longer needed
         Arrays.fill(key, 0, key.length, (byte)0);
         return null;
      }
   }
}
