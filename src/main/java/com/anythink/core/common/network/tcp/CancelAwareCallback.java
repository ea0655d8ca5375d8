/*
 * Wraps a response callback so that nothing reaches it once the request is canceled. Each call
 * checks the request's cancel flag at delivery time through TcpConnector.
 */
package com.anythink.core.common.network.tcp;

import com.anythink.core.common.network.tcp.TcpRequest;

/**
 * 取消后丢弃 success/error。
 */
public final class CancelAwareCallback implements TcpRequest.ResponseCallback {
    final TcpConnector owner;
    final TcpRequest request;
    final TcpRequest.ResponseCallback callback;

    public CancelAwareCallback(TcpConnector owner, TcpRequest request, TcpRequest.ResponseCallback callback) {
        this.owner = owner;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(Object o) {
        // A canceled request's caller receives neither success nor error from this wrapper.
        if (!TcpConnector.isRequestCanceled(request)) {
            callback.onSuccess(o);
        }
    }

    @Override
    public final void onError(Throwable t) {
        if (!TcpConnector.isRequestCanceled(request)) {
            callback.onError(t);
        }
    }
}
