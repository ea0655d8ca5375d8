/*
 * Static helpers: two fetch objects through com.anythink.core calls, and the other three append
 * text to a StringBuilder or build a two-entry map.
 */
package unnamed;

import android.view.MotionEvent;

import java.util.HashMap;

public abstract class AdUtils {
   public static com.anythink.core.e.b getStrategy(com.anythink.core.e.d manager) {
      return manager.b(com.anythink.core.common.d.s.b().p());
   }

   public static com.anythink.core.e.d getStrategyManager() {
      return com.anythink.core.e.d.a(com.anythink.core.common.d.s.b().g());
   }

   /**
    * The builder is changed in place, and the result is its whole content, not only the Y value
    * and suffix.
    */
   public static String appendY(MotionEvent event, StringBuilder builder, String suffix) {
      builder.append(event.getY());
      builder.append(suffix);
      return builder.toString();
   }

   /**
    * If key1 equals key2, the second value replaces the first, leaving one entry.
    */
   public static HashMap mapOf(String key1, String value1, String key2, String value2) {
      HashMap map = new HashMap();
      map.put(key1, value1);
      map.put(key2, value2);
      return map;
   }

   /**
    * String.format runs before anything is appended, so a format that does not match its args
    * throws and leaves the builder unchanged.
    */
   public static void appendFormatted(String format, Object[] args, StringBuilder builder, String suffix) {
      builder.append(String.format(format, args));
      builder.append(suffix);
   }
}
