/*
 * Abstract Function1 base whose ArityFunction super constructor receives 0.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

public abstract class CoroutineLambda extends ArityFunction implements Function1 {

    protected CoroutineLambda() {
        super(0);
    }
}
