/*
 * Singleton that picks the active degrade category and publishes each decision as a new immutable
 * PolicyState through an AtomicReference, so getState reads without locking while every change
 * runs under the instance lock. apply derives the category from the ad bean and guard settings and
 * clears leftovers of the mode being left. applyHeartbeat feeds action policies only in WATER, and
 * applyAnrConfig feeds an overlay bundle only in ANR. Each change ends in transition, which swaps
 * the state and reports the config unless ANR still waits for its overlay.
 */
package com.anythink.core.common.degrade;

import com.anythink.core.common.config.ConfigBundle;
import com.anythink.core.common.monitor.report.ConfigReporter;
import com.anythink.core.strategy.AdBean;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class PolicyManager {
    private static final PolicyManager instance = new PolicyManager();

    /**
     * Starts as NONE with sequence 0, default policy and no config, so getState never returns
     * null.
     */
    private final AtomicReference<PolicyState> state =
            new AtomicReference<>(new PolicyState(Category.NONE, 0, ActionPolicy.defaults(), null));
    private ConfigBundle coreConfig;
    private ConfigBundle anrConfig;
    private ActionPolicy heartbeatPolicy = ActionPolicy.defaults();
    private OverloadGuardConfig settings = OverloadGuardConfig.empty();
    /**
     * Incremented on each transition and stored as the state's version.
     */
    private long sequence;
    /**
     * Highest heartbeat version accepted so far; older heartbeats are dropped.
     */
    private long lastVersion;
    /**
     * Set when ANR is chosen and cleared by applyAnrConfig, reset or any transition that reports.
     */
    private boolean anrPending;

    public static PolicyManager getInstance() {
        return instance;
    }

    public final synchronized void apply(AdBean ad, OverloadGuardConfig degrade) {
        if (ad != null) {
            // Stored as a new bundle with new rule sets, so later replacement of modules on the
            // ad's bundle does not reach coreConfig.
            coreConfig = PolicyState.deepCopy(ad.getConfig());
        } else {
            coreConfig = null;
        }

        settings = degrade != null ? degrade : OverloadGuardConfig.empty();
        Category desired = resolveDesired(ad, settings);

        Category current = state.get().getMode();
        // Leaving WATER drops the heartbeat policy so the next state carries defaults.
        if (current == Category.WATER && desired != Category.WATER) {
            heartbeatPolicy = ActionPolicy.defaults();
        }
        // Leaving ANR discards the overlay so a later ANR entry starts from the core config alone.
        if (current == Category.ANR && desired != Category.ANR) {
            anrConfig = null;
        }

        // Set even when ANR was already active, so the transition below stays silent until
        // applyAnrConfig or reset.
        if (desired == Category.ANR) {
            anrPending = true;
        }

        transition(desired);
    }

    public final PolicyState getState() {
        return state.get();
    }

    private synchronized void refreshPolicy() {
        heartbeatPolicy = ActionPolicy.defaults();
        Category mode = state.get().getMode();
        transition(mode);
    }

    private static Category resolveDesired(AdBean ad, OverloadGuardConfig degrade) {
        // WATER wins over ANR: an enabled water config with the switch on returns WATER even when
        // anrMode is 1.
        if (ad != null && ad.getWaterConfig() != null
                && ad.getWaterConfig().isEnabled()
                && degrade != null && degrade.isSwitchOn()) {
            return Category.WATER;
        }
        if (ad != null && ad.getAnrMode() == 1) {
            return Category.ANR;
        }
        return Category.NONE;
    }

    /**
     * Gives up on the pending overlay: the transition re-runs the current mode with the core
     * config alone and reports it.
     */
    public final synchronized void reset() {
        anrPending = false;
        anrConfig = null;
        Category currentMode = state.get().getMode();
        transition(currentMode);
    }

    private static String describeModules(ConfigBundle config) {
        if (config == null) return "";
        StringBuilder sb = new StringBuilder();
        appendIfTrue(sb, "core", config.getCore() != null);
        appendIfTrue(sb, "mediation", config.getMediation() != null);
        appendIfTrue(sb, "network", config.getNetwork() != null);
        appendIfTrue(sb, "io", config.getIo() != null);
        appendIfTrue(sb, "tracking", config.getTracking() != null);
        appendIfTrue(sb, "scheduler", config.getScheduler() != null);
        return sb.toString();
    }

    private ConfigBundle selectConfig(Category desired) {
        // In ANR, overlay modules replace the matching core modules; other modes get a copy of the
        // core config.
        ConfigBundle shared = coreConfig;
        if (desired == Category.ANR) {
            return PolicyState.merge(shared, anrConfig);
        }
        return PolicyState.deepCopy(shared);
    }

    private static boolean hasAnyModule(ConfigBundle config) {
        return config != null && (config.getCore() != null || config.getMediation() != null
                || config.getNetwork() != null || config.getIo() != null
                || config.getTracking() != null || config.getScheduler() != null);
    }

    private static void reportIfActive(ConfigBundle config) {
        // A null bundle, or one whose six modules are all null, is not reported.
        if (hasAnyModule(config)) {
            ConfigReporter.getInstance().report(config);
        }
    }

    public final synchronized void applyHeartbeat(ActionPolicy action, long version) {
        if (state.get().getMode() != Category.WATER) return;
        // Equal versions are accepted, so a repeated version with a new policy still applies.
        if (version < lastVersion) return;
        lastVersion = version;
        ActionPolicy next = action != null ? action : ActionPolicy.defaults();
        // An unchanged policy creates no new state and no sequence bump, though lastVersion has
        // already moved.
        if (next.equals(state.get().getPolicy())) return;
        heartbeatPolicy = next;
        Category mode = state.get().getMode();
        transition(mode);
    }

    public final synchronized void applyAnrConfig(ConfigBundle config) {
        if (state.get().getMode() != Category.ANR) return;
        // Clearing the flag before transition lets it report the merged bundle.
        anrPending = false;
        anrConfig = PolicyState.deepCopy(config);
        Category mode = state.get().getMode();
        transition(mode);
    }

    private void transition(Category mode) {
        Category previous = state.get().getMode();

        ConfigBundle desired = selectConfig(mode);

        // The sequence rises on every call, even when mode, policy and config are unchanged.
        sequence++;
        PolicyState next = new PolicyState(
                mode,
                sequence,
                heartbeatPolicy,
                desired
        );

        // The state is published before reporting, so readers see the new config even when the
        // report is skipped or throws.
        state.set(next);

        // while ANR mode waits for its own config, skip reporting
        boolean isAnrDesired = mode == Category.ANR;
        if (isAnrDesired && anrPending) {
            return;
        }
        // Any reported transition clears the flag, including one for a non-ANR mode.
        anrPending = false;

        reportIfActive(next.copyConfig());
    }

    private static void appendIfTrue(StringBuilder sb, String name, boolean match) {
        if (!match) return;
        if (sb.length() > 0) sb.append(',');
        sb.append(name);
    }

    private static String describeEnabledLevels(OverloadGuardConfig degrade) {
        if (degrade == null) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, OverloadGuardConfig.GuardLevelPolicy> entry : degrade.getDomainPolicies().entrySet()) {
            if (entry.getValue() != null && entry.getValue().isEnabled()) {
                if (sb.length() > 0) sb.append(',');
                sb.append(entry.getKey());
            }
        }
        return sb.toString();
    }
}
