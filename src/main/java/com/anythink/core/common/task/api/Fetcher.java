/*
 * Task contract that registers AdRequest objects, removes and finds AdResponse entries by unit id,
 * and redeclares cancel.
 */
package com.anythink.core.common.task.api;

import com.anythink.core.common.model.AdRequest;
import com.anythink.core.common.model.AdResponse;

public interface Fetcher extends TaskBase {

    void register(AdRequest request);

    void remove(String unitId);

    AdResponse find(String unitId);

    @Override
    void cancel();
}
