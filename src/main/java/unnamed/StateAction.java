/*
 * A Function0 tied to a RewardVideoLoader whose level byte selects a branch; every branch only
 * null-checks the owner through getClass() and returns Unit.
 */
package unnamed;

import kotlin.jvm.functions.Function0;

public final class StateAction implements Function0 {
    public final byte level;
    public final RewardVideoLoader owner;

    /**
     * This constructor fixes level at 0 and does not keep the boolean.
     */
    public StateAction(RewardVideoLoader owner, boolean flag) {
        this.level = (byte) 0;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        byte level = this.level;
        UnitValue unit = UnitValue.INSTANCE;
        RewardVideoLoader rewardVideoLoader = owner;
        switch (level) {
            case 0: {
                rewardVideoLoader.getClass();
                return unit;
            }
            case 1: {
                rewardVideoLoader.getClass();
                return unit;
            }
            default: {
                rewardVideoLoader.getClass();
                return unit;
            }
        }
    }

    public StateAction(RewardVideoLoader rewardVideoLoader, byte level) {
        this.level = level;
        this.owner = rewardVideoLoader;
    }
}
