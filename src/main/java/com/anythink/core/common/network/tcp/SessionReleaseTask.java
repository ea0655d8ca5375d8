/*
 * Runnable form of TcpConnector.clearOwner for one connector and session, so that whoever runs it
 * later can release the session's hold and its socket.
 */
package com.anythink.core.common.network.tcp;

/** 请求结束时清除 connector 对该 session 的占用。 */
public final class SessionReleaseTask implements Runnable {
    final TcpConnector owner;
    final TcpConnector.ConnectionSession session;

    public SessionReleaseTask(TcpConnector connector, TcpConnector.ConnectionSession session) {
        this.owner = connector;
        this.session = session;
    }

    @Override
    public final void run() {
        TcpConnector.clearOwner(owner, session);
    }
}
