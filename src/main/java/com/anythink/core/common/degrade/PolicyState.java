/*
 * Immutable record of category, version, action policy and config bundle, plus the static copy and
 * merge helpers the manager uses. The bundle is copied on the way in and again on copyConfig, so
 * no caller shares the stored instance.
 */
package com.anythink.core.common.degrade;

import com.anythink.core.common.config.ConfigBundle;
import com.anythink.core.common.config.RuleSet;

public final class PolicyState {

    private final Category mode;
    private final long version;
    private final ActionPolicy policy;
    private final ConfigBundle config;

    public PolicyState(Category mode, long version, ActionPolicy policy, ConfigBundle config) {
        // Null mode and policy fall back to NONE and defaults; a null config stays null.
        this.mode = mode != null ? mode : Category.NONE;
        this.version = version;
        this.policy = policy != null ? policy : ActionPolicy.defaults();
        this.config = deepCopy(config);
    }

    public final Category getMode() {
        return mode;
    }

    private long getVersion() {
        return version;
    }

    public final ActionPolicy getPolicy() {
        return policy;
    }

    public final ConfigBundle copyConfig() {
        return deepCopy(config);
    }

    public static ConfigBundle deepCopy(ConfigBundle src) {
        // Builds a new bundle and a new RuleSet for each non-null module, setting the five values
        // from the source getters; a null module stays null.
        if (src == null) return null;
        ConfigBundle copy = new ConfigBundle();
        copy.setCore(deepCopyPolicy(src.getCore()));
        copy.setMediation(deepCopyPolicy(src.getMediation()));
        copy.setNetwork(deepCopyPolicy(src.getNetwork()));
        copy.setIo(deepCopyPolicy(src.getIo()));
        copy.setTracking(deepCopyPolicy(src.getTracking()));
        copy.setScheduler(deepCopyPolicy(src.getScheduler()));
        return copy;
    }

    public static ConfigBundle merge(ConfigBundle base, ConfigBundle overlay) {
        // A null overlay yields a copy of base, and a null base a copy of the overlay.
        if (overlay == null) return deepCopy(base);
        ConfigBundle merged = deepCopy(base);
        if (merged == null) return deepCopy(overlay);
        // Otherwise the overlay wins per module where it is non-null: base core and network plus
        // overlay network give base core with overlay network.
        mergeInto(merged, overlay);
        return merged;
    }

    private static void mergeInto(ConfigBundle dst, ConfigBundle src) {
        if (src.getCore() != null) dst.setCore(deepCopyPolicy(src.getCore()));
        if (src.getMediation() != null) dst.setMediation(deepCopyPolicy(src.getMediation()));
        if (src.getNetwork() != null) dst.setNetwork(deepCopyPolicy(src.getNetwork()));
        if (src.getIo() != null) dst.setIo(deepCopyPolicy(src.getIo()));
        if (src.getTracking() != null) dst.setTracking(deepCopyPolicy(src.getTracking()));
        if (src.getScheduler() != null) dst.setScheduler(deepCopyPolicy(src.getScheduler()));
    }

    private static RuleSet deepCopyPolicy(RuleSet src) {
        if (src == null) return null;
        RuleSet copy = new RuleSet();
        copy.setFirst(src.getFirst());
        copy.setSecond(src.getSecond());
        copy.setThird(src.getThird());
        copy.setFourth(src.getFourth());
        copy.setFifth(src.getFifth());
        return copy;
    }
}
