/*
 * Base for Function1 lambdas that passes 0 to the superclass constructor.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

public abstract class LambdaBase extends LambdaBase2 implements Function1 {
    protected LambdaBase() {
        super(0);
    }
}
