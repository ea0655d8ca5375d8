/*
 * Picks one CutoutStrategy once, at class load, from BuildInfo.sdkInt. A null sdkInt selects
 * ModernCutoutStrategy.
 */
package unnamed;

public abstract class CutoutSupport {
    public static final CutoutStrategy cutoutStrategy;

    // 版本号低于 34 时使用旧实现
    static {
        Integer sdkInt = BuildInfo.sdkInt;
        cutoutStrategy = (sdkInt != null && sdkInt < 34)
                ? new LegacyCutoutStrategy()
                : new ModernCutoutStrategy();
    }

    public CutoutSupport() {
    }

    public CutoutSupport(int i) {
    }
}
