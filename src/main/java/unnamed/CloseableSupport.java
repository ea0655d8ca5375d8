/*
 * Abstract Closeable DispatcherBase whose class initialisation also reads DispatcherBase.Key.
 */
package unnamed;

import java.io.Closeable;

public abstract class CloseableSupport extends DispatcherBase implements Closeable {
   static {
      DispatcherBase.Key.getClass();
   }
}
