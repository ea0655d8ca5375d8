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
      KeyHolder store = KeyHolder.keyStore;
      Context context = this.activity.getApplicationContext();
      context.getClass();
      // A null key is logged, not thrown, and both paths return null.
      byte[] key = store.loadKey(context, true);
      if(key == null) {
         Logger.error("Required value was null.");
         return null;
      } else {
         // wipe the key material once it is no longer needed
         Arrays.fill(key, 0, key.length, (byte)0);
         return null;
      }
   }
}
