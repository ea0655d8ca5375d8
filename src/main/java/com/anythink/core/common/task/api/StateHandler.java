/*
 * Task contract that creates a LoadedItem from a type code and RequestConfig, applies and returns
 * a LoadResult, and redeclares cancel.
 */
package com.anythink.core.common.task.api;

import com.anythink.core.common.model.LoadResult;
import com.anythink.core.common.model.LoadedItem;
import com.anythink.core.common.model.RequestConfig;

public interface StateHandler extends TaskBase {

    LoadedItem create(int type, RequestConfig config);

    void apply(LoadResult result);

    LoadResult getResult();

    @Override
    void cancel();
}
