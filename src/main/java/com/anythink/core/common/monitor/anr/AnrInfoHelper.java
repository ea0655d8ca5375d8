/*
 * Produces an ANR info string for callers and never returns null or empty: anything missing, empty
 * or throwing collapses to "{}". getAnrInfo prefers a registered AnrInfoSource. Without one, it
 * asks MediationUtilsManager using the ConfigManager context and passes along the current mode.
 * DefaultAnrInfoProvider turns OnAnrInfoProvider requests into a ProbeSampler report. Provider,
 * source and mode are volatile statics shared by all callers; setProvider switches mode to
 * MODE_PROVIDER and reset returns all three to their empty state.
 */
package com.anythink.core.common.monitor.anr;

import android.content.Context;

import com.anythink.core.common.config.ConfigManager;
import com.varbto.utils.api.MediationUtilsManager;
import com.varbto.utils.api.OnAnrInfoProvider;

public final class AnrInfoHelper {

    public interface AnrInfoSource {
        String get();
    }

    private static final int MODE_NONE = 0;
    private static final int MODE_PROVIDER = 1;
    /**
     * Passed as the last argument of MediationUtilsManager.getAnrInfo; only setProvider and reset
     * change it.
     */
    private static volatile int mode = MODE_NONE;

    private static volatile OnAnrInfoProvider provider;
    private static volatile AnrInfoSource source;

    public static final String EMPTY_JSON = "{}";

    private AnrInfoHelper() {
    }

    public static final class DefaultAnrInfoProvider implements OnAnrInfoProvider {

        final ProbeSampler sampler;

        public DefaultAnrInfoProvider(ProbeSampler sampler) {
            this.sampler = sampler;
        }

        @Override
        public final String onAnrInfoRequired(long timeoutMs, boolean isAsync) {
            // Synchronous requests get "", so only async requests pay for building a sampler
            // report over the timeoutMs window.
            if (!isAsync) {
                return "";
            }
            return getAnrInfoFrom(sampler, timeoutMs);
        }
    }

    public static String getAnrInfo(long timeoutMs) {
        try {
            // The volatile field is read once so the null check and the call use the same
            // instance.
            final AnrInfoSource s = source;
            if (s != null) {
                return nonEmptyOrDefault(s.get());
            }

            final Context ctx = ConfigManager.getInstance().getContext();

            if (ctx != null) {
                return nonEmptyOrDefault(MediationUtilsManager.getInstance(ctx).getAnrInfo(timeoutMs, mode));
            }
            return EMPTY_JSON;
        } catch (Throwable ignored) {
            return EMPTY_JSON;
        }
    }

    private static String queryAnrInfo(long timeoutMs, boolean isAsync) {
        final OnAnrInfoProvider p = provider;
        if (p == null) {
            return EMPTY_JSON;
        }
        try {
            return nonEmptyOrDefault(p.onAnrInfoRequired(timeoutMs, isAsync));
        } catch (Throwable ignored) {
            return EMPTY_JSON;
        }
    }

    public static String getAnrInfoFrom(ProbeSampler sampler, long sampledWindowMs) {
        if (sampler == null) {
            return EMPTY_JSON;
        }
        try {
            return nonEmptyOrDefault(sampler.buildReport(sampledWindowMs));
        } catch (Throwable ignored) {
            return EMPTY_JSON;
        }
    }

    private static OnAnrInfoProvider createProvider(ProbeSampler sampler) {
        return new DefaultAnrInfoProvider(sampler);
    }

    public static OnAnrInfoProvider createDefaultProvider() {
        ProbeSampler sampler = ProbeSampler.getInstance();
        return createProvider(sampler);
    }

    private static void reset() {
        provider = null;
        source = null;
        mode = MODE_NONE;
    }

    public static void setProvider(OnAnrInfoProvider p) {
        mode = MODE_PROVIDER;
        provider = p;
    }

    private static void setSource(AnrInfoSource s) {
        source = s;
    }

    private static String nonEmptyOrDefault(String s) {
        return s == null || s.isEmpty() ? EMPTY_JSON : s;
    }
}
