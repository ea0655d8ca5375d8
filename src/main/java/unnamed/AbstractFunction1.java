/*
 * Abstract base for Kotlin Function1 with no members; subclasses supply invoke.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

public abstract class AbstractFunction1 implements Function1 {
}
