/*
 * Starts a load by building a LoadState for the unit and placement, attaching the listener and
 * limit, and running a one-step chain whose sole step is a LoadStep.
 */
package com.anythink.core.common.task.chain;

import android.content.Context;

import com.anythink.core.common.model.AdListener;
import com.anythink.core.common.model.AdSettings;
import com.anythink.core.strategy.Placement;

import java.util.ArrayList;

public final class ChainLauncher {

    public static void launch(Context context, String unitId, Placement placement, AdSettings setting,
                              AdListener listener, Finishable finishable) {
        LoadState state = new LoadState(context, unitId, placement, finishable);
        state.listener = listener;
        state.limit = resolveLimit(placement, setting);

        ArrayList<ChainStep> steps = new ArrayList<>(1);
        steps.add(new LoadStep());

        // Index 0 runs the LoadStep; the runner handed to it has index 1, which equals the list
        // size and finishes when proceeded.
        ChainRunner runner = new ChainRunner(steps, state, 0);
        runner.proceed(state);
    }

    private static int resolveLimit(Placement placement, AdSettings setting) {
        // Only placement type 4 with a positive setting limit gets it; e.g. limit 3 gives 3, limit
        // -2 or another type gives 0.
        if (placement == null || placement.getType() != 4) {
            return 0;
        }
        if (setting == null) {
            return 0;
        }
        int limit = setting.getLimit();
        return limit > 0 ? limit : 0;
    }

    private static void finishWith(Finishable finishable) {
        if (finishable != null) {
            finishable.finish();
        }
    }
}
