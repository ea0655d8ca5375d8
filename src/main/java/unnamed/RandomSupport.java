/*
 * Abstract ContinuationBase subclass whose random() returns the calling thread's ThreadLocalRandom
 * instead of a shared Random.
 */
package unnamed;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public abstract class RandomSupport extends ContinuationBase {
    public Random random() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        current.getClass();
        return current;
    }

    public RandomSupport() {
        super(0);
    }
}
