/*
 * A minimal contract for types that hand out a raw Iterator over their elements.
 */
package unnamed;

import java.util.Iterator;

public interface Enumerable {
   Iterator iterator();
}
