/*
 * Task contract that loads a count of items for a placement, reporting through an AdListener and a
 * Callback, and redeclares cancel.
 */
package com.anythink.core.common.task.api;

import android.content.Context;

import com.anythink.core.common.model.AdListener;
import com.anythink.core.strategy.Placement;

public interface Loader extends TaskBase {

    void load(Context context, Placement placement, int count, AdListener listener, Callback callback);

    @Override
    void cancel();
}
