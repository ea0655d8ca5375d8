/*
 * Random source backed by ThreadLocalRandom, so each calling thread gets its own generator.
 */
package unnamed;

import java.util.concurrent.ThreadLocalRandom;

public abstract class RandomBase extends CutoutSupport {
    public java.util.Random random() {
        return ThreadLocalRandom.current();
    }

    public RandomBase() {
        super(0);
    }
}
