/*
 * Sends length-prefixed request packets over a reusable socket and reads one framed response, with
 * deadlines, primary and backup endpoints, and host health reporting. submit wraps a request in an
 * executor task. runWithSession then goes through dispatch or attemptWithFallback, which call
 * attemptEndpoint or attemptOnce. Those call sendSerialized/sendRequest (resolve and connect when
 * needed, then write the packet) and then the subclass's execute, typically with readResponse.
 * Type 13 requests get their own ConnectionSession, which tracks the attempt's host, ip and state
 * so that a health success or failure is counted at most once per attempt and a canceled attempt's
 * socket is closed. The socket, deadline and lastActivity fields are shared across requests, so
 * sessionLock and the connector's monitor guard socket swaps, and runWithSession ends by releasing
 * the session or the busy flag.
 */
package com.anythink.core.common.network.tcp;

import android.os.SystemClock;
import android.text.TextUtils;

import com.anythink.core.common.network.dns.resolver.DnsResolver;
import com.anythink.core.common.network.health.HostHealthTracker;
import com.anythink.core.common.network.model.Endpoint;
import com.anythink.core.common.network.model.TraceRecord;
import com.anythink.core.common.network.model.TraceUtils;
import com.anythink.core.common.network.tcp.TcpRequest;
import com.anythink.core.common.stats.StatsReporter;
import com.anythink.core.common.util.StackTraceReporter;
import com.anythink.core.common.util.thread.ConfigReporter;
import com.anythink.core.common.util.thread.ExecutorConfig;
import com.anythink.core.common.util.thread.ExecutorTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import unnamed.CommonUtils;
import unnamed.Logger;
import unnamed.MultiTask;

/**
 * TCP 连接与发包抽象基类。
 *
 * <p>负责 DNS 解析、建立连接、写包、读取响应以及主机健康上报；子类通过 {@link #execute} 处理具体请求。</p>
 */
public abstract class TcpConnector {

    /**
     * 单次连接尝试的 socket 状态，由 {@link #submit} 创建并绑定到请求上。
     */
    public static final class ConnectionSession {

        /**
         * Lifecycle of one attempt: beginConnect moves NONE to CONNECTING, a good connect or
         * beginInFlight moves it to IN_FLIGHT, markResponse moves it to RESPONSE_RECEIVED, and any
         * health report, close or release ends in FINISHED. Only CONNECTING and IN_FLIGHT can
         * count a failure, and only IN_FLIGHT and RESPONSE_RECEIVED can count a success.
         */
        public enum SessionState {
            NONE,
            CONNECTING,
            IN_FLIGHT,
            RESPONSE_RECEIVED,
            FINISHED
        }

        /**
         * Set by markClosed and never cleared, not even by reset. After a close, beginConnect and
         * beginInFlight refuse, and any later setSocket closes the socket it is given.
         */
        private final AtomicBoolean closed = new AtomicBoolean(false);
        private SessionState state = SessionState.NONE;
        /**
         * The request whose cancel flag and cancel reason decide whether this attempt may proceed
         * and whether its failure counts. It is linked by attach before the session is stored in
         * the connector.
         */
        private TcpRequest request;
        private String ip;
        private String host;
        /**
         * Last socket handed over by setSocket. clearOwner and releaseSession read it under
         * sessionLock without holding this session's monitor.
         */
        volatile Socket socket;

        /**
         * Returns the request unchanged so the link can be made inline. Callers run it under
         * sessionLock before publishing the session.
         */
        public static TcpRequest attach(ConnectionSession s, TcpRequest req) {
            s.request = req;
            return req;
        }

        /**
         * Counts a failure at most once, because only CONNECTING or IN_FLIGHT get past the guard
         * and the state becomes FINISHED first. Without force, a canceled request counts only when
         * its reason is TCP_TIMEOUT; a request canceled with HB_TIMEOUT while IN_FLIGHT just
         * finishes. Host and ip must both be non-empty.
         */
        private void reportIfUnfinished(boolean force) {
            if (state != SessionState.CONNECTING && state != SessionState.IN_FLIGHT) {
                return;
            }
            state = SessionState.FINISHED;
            TcpRequest.CancelReason cancelReason = request != null ? request.getCancelReason() : null;
            boolean countable = cancelReason == null || cancelReason == TcpRequest.CancelReason.TCP_TIMEOUT;
            if ((force || countable) && !TextUtils.isEmpty(host) && !TextUtils.isEmpty(ip)) {
                HostHealthTracker.getInstance().reportFailure(host, ip);
            }
        }

        private void finishAndClose() {
            markClosed();
            closeSocket(socket);
        }

        /**
         * Run at the start of every sendRequest, so each send, including a retry, starts from NONE
         * with no host or ip. The closed flag and the request link are kept.
         */
        public final synchronized void reset() {
            host = null;
            ip = null;
            state = SessionState.NONE;
        }

        /**
         * socket.connect 之前调用：绑定“准备连接哪个 host/ip”的归属。
         * 此时只能登记 {@link SessionState#CONNECTING}，不能直接计入 HostHealthTracker 成功/失败。
         */
        public final boolean beginConnect(String host, String ip) {
            synchronized (this) {
                // Refusing here makes connect return before socket.connect, so a closed or
                // canceled session never opens a new connection.
                if (closed.get() || isCanceled(request)) {
                    return false;
                }
                this.host = host;
                this.ip = ip;
                this.state = SessionState.CONNECTING;
                return true;
            }
        }

        /** 连接结果出来后调用：成功进入 {@link SessionState#IN_FLIGHT}，失败只在可计分类型下按 fail 计分。 */
        public final synchronized void onConnectResult(Throwable error) {
            if (state != SessionState.CONNECTING) {
                return;
            }
            if (error == null) {
                // Even a successful connect finishes uncounted if the session closed or the
                // request was canceled meanwhile, so no success can be reported for it afterwards.
                state = !closed.get() && !isCanceled(request) ? SessionState.IN_FLIGHT : SessionState.FINISHED;
                return;
            }
            // Retryable errors (socket, timeout, EOF) count as a host failure even for a canceled
            // request, because force is true. Other errors, such as an UnknownHostException,
            // finish the attempt uncounted.
            if (isRetryableError(error)) {
                reportIfUnfinished(true);
            } else {
                state = SessionState.FINISHED;
            }
        }

        /**
         * Used by sendRequest when it reuses an already connected socket: the attempt skips
         * CONNECTING and goes straight to IN_FLIGHT. A false result stops the packet from being
         * written.
         */
        public final boolean beginInFlight(String host, String ip) {
            synchronized (this) {
                if (closed.get() || isCanceled(request)) {
                    return false;
                }
                this.host = host;
                this.ip = ip;
                this.state = SessionState.IN_FLIGHT;
                return true;
            }
        }

        /**
         * Run by releaseSession. Closing first lets a TCP_TIMEOUT cancel still count its failure.
         * The state is then forced to FINISHED so nothing can be reported once the request is
         * released.
         */
        public final synchronized void cancelIfCanceled() {
            if (isCanceled(request)) {
                markClosed();
            }
            state = SessionState.FINISHED;
        }

        /** 请求成功后调用：把仍在进行中的尝试计入 HostHealthTracker 成功。 */
        public final synchronized void reportSuccess() {
            // A canceled in-flight attempt is closed first. markClosed leaves it FINISHED
            // (counting a failure for TCP_TIMEOUT), so the check below returns without a success.
            if (state == SessionState.IN_FLIGHT && isCanceled(request)) {
                markClosed();
            }
            if (state != SessionState.IN_FLIGHT && state != SessionState.RESPONSE_RECEIVED) {
                return;
            }
            state = SessionState.FINISHED;
            if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(ip)) {
                HostHealthTracker.getInstance().reportSuccess(host, ip);
            }
        }

        /** 失败时调用：只对连接中或进行中的尝试计入失败。 */
        public final synchronized void reportFailure() {
            reportIfUnfinished(false);
        }

        /**
         * Called by readResponse once the frame has been read or rejected. In RESPONSE_RECEIVED a
         * later reportFailure no longer counts, while reportSuccess still does; a canceled request
         * is closed instead.
         */
        public final synchronized void markResponse() {
            if (state != SessionState.IN_FLIGHT) {
                return;
            }
            if (isCanceled(request)) {
                markClosed();
                return;
            }
            state = SessionState.RESPONSE_RECEIVED;
        }

        /** 标记为已关闭；返回是否应关闭 socket。 */
        public final boolean markClosed() {
            synchronized (this) {
                closed.set(true);
                TcpRequest.CancelReason cancelReason = request != null ? request.getCancelReason() : null;
                // A TCP_TIMEOUT cancel counts a failure if the attempt was still connecting or in
                // flight, and the socket is to be closed in this branch.
                if (cancelReason == TcpRequest.CancelReason.TCP_TIMEOUT) {
                    reportFailure();
                    return true;
                }
                // An HB_TIMEOUT during connect leaves the state CONNECTING and returns false, so
                // callers keep the socket. The pending connect result is then reported through
                // onConnectResult.
                if (cancelReason == TcpRequest.CancelReason.HB_TIMEOUT
                        && state == SessionState.CONNECTING) {
                    return false;
                }
                // Other cancel reasons, or no cancel at all, end an active attempt without any
                // health report.
                if (state == SessionState.CONNECTING || state == SessionState.IN_FLIGHT) {
                    state = SessionState.FINISHED;
                }
                return true;
            }
        }

        /** 标记关闭并关闭指定的 socket。 */
        public final void closeAndFinish(Socket sock) {
            // releaseSession calls this outside sessionLock, with the socket it detached from the
            // connector.
            markClosed();
            closeSocket(sock);
        }

        /**
         * Lets clearOwner close a socket it already detached under sessionLock after the lock is
         * dropped. Close errors are swallowed.
         */
        public static void closeDetached(Socket sock) {
            closeSocket(sock);
        }

        private static void closeSocket(Socket sock) {
            if (sock != null) {
                try {
                    sock.close();
                } catch (Throwable ignored) {
                }
            }
        }

        /** 记录当前 socket；若 session 已关闭则立即关闭该 socket。 */
        public final void setSocket(Socket sock) {
            socket = sock;
            if (closed.get()) {
                closeSocket(sock);
            }
        }
    }

    private final String tag = getClass().getSimpleName();
    /**
     * Packet buffers up to 64 KiB (65,536 bytes) are kept in writeBuffer for reuse. A larger
     * packet is allocated for a single send and dropped afterwards.
     */
    private static final int MAX_RETAINED_BUFFER = 64 * 1024;
    /**
     * Connection shared by all requests on this connector. closeSocket, clearOwner and
     * releaseSession set it to null, and connect creates a new one when it is null.
     */
    protected volatile Socket socket;
    /**
     * Absolute elapsedRealtime deadline of the current send, used by readFully for every response
     * read; 0 means none. sendRequest moves it 1,000 ms ahead when a fresh connection finished
     * past it.
     */
    private long deadline;
    /**
     * elapsedRealtime of the last successful connect or write. It is kept only when idleTimeoutMs
     * is positive, and 0 means nothing has been recorded.
     */
    private long lastActivity;
    private String host;
    private int port;
    /**
     * Peer IP resolved for the last connect; remoteHost falls back to it when the socket gives no
     * address.
     */
    private String remoteAddress;
    /**
     * Reused packet buffer. It may be longer than the current packet, which is why writes pass
     * totalLength explicitly.
     */
    private byte[] writeBuffer = null;
    /**
     * Scratch buffer for readByte, shared by every caller on this connector.
     */
    private final byte[] singleByte = new byte[1];
    /**
     * Occupancy flag. tryAcquire sets it; release clears it, and release is called by
     * runWithSession, releaseSession and a rejected async submit.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /** 当前 connector 正在被哪个 session 占用。 */
    private final AtomicReference<ConnectionSession> session = new AtomicReference<>(null);
    /** 串行化 dispatch 路径上的请求。 */
    private final Object runLock = new Object();

    /** 保护 {@link #session} 与 {@link #socket} 的状态切换（attach/clear/closed）。 */
    private final Object sessionLock = new Object();

    /**
     * Request header: flag byte, version byte, type byte and a 4-byte big-endian body length. The
     * response header read by readResponse is also 7 bytes.
     */
    private static final int HEADER_SIZE = 7;
    /**
     * Upper bound on a response body: 5 MiB (5,242,880 bytes). A larger or non-positive length
     * makes readResponse drop the connection.
     */
    private static final int MAX_RESPONSE_BYTES = 5 * 1024 * 1024;
    /**
     * Slice granted once a deadline has passed. clampedTimeout returns it, and sendRequest moves
     * the read deadline this far ahead after a late reconnect.
     */
    private static final int MAX_SLICE_MS = 1000;

    /** 为 true 时请求走 dispatch 路径：非 13 类型的请求在 {@link #runLock} 内执行。 */
    public boolean isDispatchOnly() {
        return false;
    }

    /** 为 true 时未指定端点会使用请求自身的端点，端点变化时重新连接。 */
    public boolean isTcpFirst() {
        return false;
    }

    /** 读取一次协议响应。 */
    public final void readProtocolResponse(TcpRequest request, TcpRequest.ResponseCallback callback) throws IOException {
        // readResponse's boolean result is discarded, so the callback alone carries the outcome.
        readResponse(request, callback);
    }

    /**
     * The errors a broken or slow connection produces. The same test decides whether handleIoError
     * counts a failure and closes the socket, and whether a failed connect is counted by the
     * session.
     */
    private static boolean isRetryable(Throwable e) {
        return e instanceof SocketException
                || e instanceof SocketTimeoutException
                || e instanceof EOFException;
    }

    /**
     * Creates the socket lazily and, for type 13, hands it to the session at once, so a release of
     * a canceled request can close it while DNS or connect blocks. Cancel is rechecked between
     * steps. An early return leaves the socket unconnected, and only returns from inside the try
     * block below are reported to StatsReporter.
     */
    private void connect(final TcpRequest task, final Endpoint endpoint, long deadline) throws IOException {
        boolean created = socket == null;
        if (created) {
            socket = new Socket();
        }
        final ConnectionSession s = session.get();
        if (s != null && task.getType() == 13) {
            s.setSocket(socket);
        }
        if (isCanceled(task)) {
            return;
        }
        // On a new socket the read timeout is bounded by the remaining deadline. An already
        // expired deadline is skipped here and handled by clampedTimeout after resolution.
        if (created && !isExpired(deadline)) {
            socket.setSoTimeout(boundedTimeout(readTimeout(), deadline));
        }
        if (endpoint == null) {
            Logger.e("The domain must not can be null or empty.");
            return;
        }
        host = endpoint.getHost();
        port = endpoint.getPort();
        // Records how far the attempt got, dns or connect, so a cancel report names the
        // interrupted phase.
        String stage = "dns";
        String failureMsg = null;
        boolean connected = false;
        TraceRecord traceRecord = new TraceRecord();
        traceRecord.setRequestClass(task.getClass().getName());
        traceRecord.setAddress(host + ":" + port);
        traceRecord.setTransportType(2);
        traceRecord.setTraceInfo(TraceUtils.format(task.getTraceInfo()));
        if (isCanceled(task)) {
            return;
        }
        try {
            // With a deadline, a failed lookup throws SocketTimeoutException. That is not a
            // SocketException, so tryEndpoint will not retry it on the same endpoint, though
            // attemptWithFallback may still try the backup.
            InetSocketAddress target = resolve(host, port, traceRecord, deadline);
            if (isCanceled(task)) {
                return;
            }
            stage = "connect";
            InetAddress resolvedAddress = target.getAddress();
            remoteAddress = resolvedAddress != null ? resolvedAddress.getHostAddress() : null;
            // Connect timeout is 30,000 ms cut to what is left of the deadline. With 4,500 ms left
            // it is 4,500; once the deadline has passed it is the 1,000 ms slice rather than an
            // exception.
            int connectTimeout = clampedTimeout(30000, deadline);
            socket.setSoTimeout(clampedTimeout(readTimeout(), deadline));
            boolean healthRecorded = false;
            // The session must accept the host and ip before connecting. On a refusal the method
            // returns, and the finally block reports the attempt as not connected.
            if (s != null) {
                healthRecorded = s.beginConnect(host, remoteAddress);
                if (!healthRecorded) {
                    return;
                }
            }
            try {
                socket.connect(target, connectTimeout);
            } catch (Throwable connectThrowable) {
                // The session learns the outcome before the error propagates. A retryable connect
                // failure is counted there and not again by the later reportFailure, which finds
                // the state FINISHED.
                if (s != null) {
                    s.onConnectResult(connectThrowable);
                }
                throw connectThrowable;
            }
            if (s != null) {
                s.onConnectResult(null);
            }
            markActivity();
            connected = true;
        } catch (Throwable t) {
            failureMsg = t.getClass().getSimpleName() + ": " + t.getMessage();
            throw t;
        } finally {
            try {
                String reportReason = failureMsg != null ? failureMsg : traceRecord.getMessage();
                // A canceled attempt puts its reason and phase in front of any failure text. For
                // example, a TCP_TIMEOUT during lookup with no other message reports "Canceled:
                // TCP_TIMEOUT, phase=dns"; a missing reason shows as CANCELED.
                if (!connected && isCanceled(task)) {
                    TcpRequest.CancelReason why = task.getCancelReason();
                    String prefix = "Canceled: " + (why != null ? why : TcpRequest.CancelReason.CANCELED)
                            + ", phase=" + stage;
                    reportReason = TextUtils.isEmpty(reportReason) ? prefix : prefix + "; " + reportReason;
                }
                // Reporting errors are swallowed so they cannot replace the connect exception
                // being rethrown.
                StatsReporter.report(traceRecord, connected ? 1 : 0, reportReason);
            } catch (Throwable ignore) {
            }
        }
    }

    private TraceRecord newTraceRecord(TcpRequest request) {
        TraceRecord traceRecord = new TraceRecord();
        traceRecord.setRequestClass(request.getClass().getName());
        traceRecord.setAddress(host + ":" + port);
        traceRecord.setTransportType(2);
        traceRecord.setTraceInfo(TraceUtils.format(request.getTraceInfo()));
        return traceRecord;
    }

    /**
     * Runs one request with its session on the calling thread, then releases the session or the
     * busy flag.
     */
    public static void runRequest(TcpConnector connector, TcpRequest request,
                                  TcpRequest.ResponseCallback callback,
                                  ConnectionSession session) {
        connector.runWithSession(request, callback, session);
    }

    /**
     * Prepares the connection and writes one packet. It resets the session, records the deadline
     * for response reads, drops an idle connection or (in TCP-first mode) a mismatched one,
     * connects if needed, adjusts the socket timeout, then frames and writes the body.
     */
    private void sendRequest(final TcpRequest task, Endpoint endpoint, long deadline) throws IOException {
        if (isCanceled(task)) {
            return;
        }
        final ConnectionSession currentSession = session.get();
        if (currentSession != null) {
            currentSession.reset();
        }
        this.deadline = deadline;
        if (endpoint != null) {
            task.setEndpoint(endpoint);
        }
        if (shouldReconnectIdle()) {
            closeSocket();
        }
        Endpoint sendEndpoint = endpoint;
        if (sendEndpoint == null && isTcpFirst()) {
            sendEndpoint = task.getEndpoint();
        }
        // In TCP-first mode, a live connection to a different host or port is closed and reopened.
        // For example, a socket on host:443 asked to send to host:8443 reconnects.
        if (isTcpFirst() && sendEndpoint != null && isConnected()) {
            boolean sameEndpoint = TextUtils.equals(host, sendEndpoint.getHost()) && port == sendEndpoint.getPort();
            if (!sameEndpoint) {
                closeSocket();
            }
        }
        boolean reconnected = false;
        if (!isConnected()) {
            reconnected = true;
            // Endpoint precedence for a new connection: the explicit argument, then the TCP-first
            // endpoint, then the request's own endpoint.
            Endpoint connectEndpoint = endpoint != null ? endpoint : sendEndpoint;
            connect(task, connectEndpoint != null ? connectEndpoint : task.getEndpoint(), deadline);
        }
        // connect may have created or replaced the socket, so the type 13 session is updated
        // again. A cancel that arrived meanwhile stops here before anything is written.
        if (currentSession != null && task.getType() == 13) {
            currentSession.setSocket(socket);
            if (isCanceled(task)) {
                return;
            }
        }
        if (socket != null) {
            // After a fresh connect, an expired deadline is not fatal: the timeout becomes 1,000
            // ms and the read deadline moves 1,000 ms ahead. A reused connection uses
            // boundedTimeout, which throws SocketTimeoutException once the deadline has passed.
            if (reconnected) {
                socket.setSoTimeout(clampedTimeout(readTimeout(), deadline));
                if (isExpired(deadline)) {
                    this.deadline = SystemClock.elapsedRealtime() + MAX_SLICE_MS;
                }
            } else {
                socket.setSoTimeout(boundedTimeout(readTimeout(), deadline));
            }
        }
        byte[] body = task.getBody();
        // A null or empty body sends nothing, and the request still goes on to handleRequest.
        if (body != null) {
            int dataLength = body.length;
            if (body.length != 0) {
                // Example: a 300-byte body gives a totalLength of 307 and length bytes 00 00 01
                // 2C.
                int totalLength = HEADER_SIZE + dataLength;
                byte[] packet = writeBuffer != null
                        && writeBuffer.length >= totalLength
                        ? writeBuffer : new byte[totalLength];
                try {
                    // Types 12 and 13 set the first byte to 1, all others to 0. Version and type
                    // are truncated to one byte each.
                    packet[0] = FLAG_NONE;
                    if (task.getType() == 12
                            || task.getType() == 13) {
                        packet[0] = FLAG_PLAIN;
                    }
                    packet[1] = (byte) task.getVersion();
                    packet[2] = (byte) task.getType();
                    packet[3] = (byte) (dataLength >>> 24 & 0xFF);
                    packet[4] = (byte) (dataLength >>> 16 & 0xFF);
                    packet[5] = (byte) (dataLength >>> 8 & 0xFF);
                    packet[6] = (byte) (dataLength & 0xFF);
                    System.arraycopy(body, 0, packet, HEADER_SIZE, body.length);
                    OutputStream output = socket.getOutputStream();
                    // A cancel here writes nothing, and the finally block still keeps the buffer.
                    if (isCanceled(task)) {
                        return;
                    }
                    // A fresh connection already moved to IN_FLIGHT in onConnectResult. A reused
                    // one must register here; a refusal means the session closed or was canceled.
                    if (!reconnected && currentSession != null
                            && !currentSession.beginInFlight(host, remoteHost())) {
                        return;
                    }
                    // Only totalLength bytes go out, because a reused writeBuffer may be longer
                    // than this packet.
                    output.write(packet, 0, totalLength);
                    output.flush();
                    markActivity();
                } finally {
                    // Runs even when the write throws. Buffers over 64 KiB are dropped so that one
                    // large request does not keep its memory.
                    if (packet.length > MAX_RETAINED_BUFFER) {
                        writeBuffer = null;
                    } else {
                        writeBuffer = packet;
                    }
                }
            }
        }
    }

    private boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * Reads lastActivity once. With the default idleTimeoutMs of 0 the result is always false.
     */
    private boolean shouldReconnectIdle() {
        long lastTouchAt = lastActivity;
        long currentAt = SystemClock.elapsedRealtime();
        long timeout = idleTimeoutMs();
        return isIdleExpired(lastTouchAt, currentAt, timeout);
    }

    /**
     * Tracked only when an idle timeout is configured; otherwise lastActivity stays 0.
     */
    private void markActivity() {
        if (idleTimeoutMs() > 0) {
            lastActivity = SystemClock.elapsedRealtime();
        }
    }

    /** 记录当前主机的健康成功。 */
    private void reportSuccess() {
        // With a session, its state machine decides whether to count. Without one, the success
        // goes straight to HostHealthTracker for the host and the socket's peer address.
        ConnectionSession currentSession = session.get();
        if (currentSession != null) {
            currentSession.reportSuccess();
            return;
        }
        String remoteAddress = remoteHost();
        if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(remoteAddress)) {
            HostHealthTracker.getInstance().reportSuccess(host, remoteAddress);
        }
    }

    private void reportFailure() {
        // Same routing as reportSuccess. A session counts only an active attempt that is
        // uncanceled or canceled by TCP_TIMEOUT, while a request without a session reports
        // whenever host and address are known.
        ConnectionSession currentSession = session.get();
        if (currentSession != null) {
            currentSession.reportFailure();
            return;
        }
        String remoteAddress = remoteHost();
        if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(remoteAddress)) {
            HostHealthTracker.getInstance().reportFailure(host, remoteAddress);
        }
    }

    /**
     * Subclass hook; 0 or less disables idle reconnection and activity tracking.
     */
    public long idleTimeoutMs() {
        return 0L;
    }

    /**
     * Per-read socket timeout in ms. Each use is further bounded by the remaining deadline.
     */
    public int readTimeout() {
        return DEFAULT_READ_TIMEOUT_MS;
    }

    private static final int DEFAULT_READ_TIMEOUT_MS = 60 * 1000;
    private static final int FLAG_NONE = 0;
    private static final int FLAG_PLAIN = 1;

    /**
     * Lets readExactlyWithDeadline read the time and set the socket timeout without reaching into
     * the connector.
     */
    protected interface TimeoutClock {
        long now();

        void setTimeout(int timeout);
    }

    /**
     * Gives the primary endpoint half of the remaining budget and leaves the rest for a backup.
     * Example: now 10,000 and timeoutAt 16,000 give 13,000. A timeoutAt of 0 or less means no
     * deadline, and a past one returns now, which counts as expired immediately.
     */
    private static long deadlineFromTimeout(long timeoutAt) {
        if (timeoutAt <= 0) {
            return 0L;
        }
        long now = SystemClock.elapsedRealtime();
        long remaining = timeoutAt - now;
        if (remaining <= 0) {
            return now;
        }
        return now + Math.max(1L, remaining / 2);
    }

    /**
     * Uses the first address DnsResolver returns. With a deadline, a lookup error or an empty
     * result becomes SocketTimeoutException. Without one, it falls back to InetSocketAddress(host,
     * port), which performs its own lookup.
     */
    private static InetSocketAddress resolve(String host, int port, TraceRecord traceRecord, long deadline)
            throws SocketTimeoutException {
        try {
            List<InetAddress> results = DnsResolver.lookup(host, false, traceRecord, deadline);
            if (results != null && !results.isEmpty()) {
                return new InetSocketAddress(results.get(0), port);
            }
        } catch (Throwable ignored) {
            if (deadline > 0) {
                throw new SocketTimeoutException("TCP DNS deadline exceeded: " + ignored.getMessage());
            }
        }
        if (deadline > 0) {
            throw new SocketTimeoutException("TCP DNS resolution failed within deadline");
        }
        return new InetSocketAddress(host, port);
    }

    private static boolean isExpired(long deadline) {
        return deadline > 0 && deadline <= SystemClock.elapsedRealtime();
    }

    /**
     * Unlike boundedTimeout, an expired deadline yields the 1,000 ms slice instead of an
     * exception.
     */
    private static int clampedTimeout(int timeout, long deadline) throws SocketTimeoutException {
        if (isExpired(deadline)) {
            return MAX_SLICE_MS;
        }
        return boundedTimeout(timeout, deadline);
    }

    /**
     * Example: a timeout of 60,000 with 2,500 ms left returns 2,500, and with no deadline it
     * returns 60,000. The remaining time is capped at Integer.MAX_VALUE before the cast, and the
     * result never drops below 1, since a socket timeout of 0 means wait forever.
     */
    private static int boundedTimeout(int timeout, long deadline) throws SocketTimeoutException {
        if (deadline <= 0) {
            return timeout;
        }
        long remaining = deadline - SystemClock.elapsedRealtime();
        if (remaining <= 0) {
            throw new SocketTimeoutException("TCP endpoint attempt deadline exceeded");
        }
        remaining = Math.min(remaining, Integer.MAX_VALUE);
        return (int) Math.max(1, Math.min(timeout, remaining));
    }

    /**
     * Example: timeout 30,000, last activity 100,000 and now 131,000 give 31,000 elapsed, so the
     * connection is expired. A lastTouchAt of 0 means nothing was recorded, and a clock reading
     * earlier than lastTouchAt never counts.
     */
    private static boolean isIdleExpired(long lastTouchAt, long currentAt, long timeout) {
        return timeout > 0
                && lastTouchAt > 0
                && currentAt >= lastTouchAt
                && currentAt - lastTouchAt >= timeout;
    }

    /**
     * Public form of the cancel check, used by CancelAwareCallback.
     */
    public static boolean isRequestCanceled(TcpRequest request) {
        return isCanceled(request);
    }

    private static boolean isCanceled(TcpRequest request) {
        return request != null && request.isCanceled();
    }

    /** 尝试占用该 connector；请求结束后释放。 */
    public final boolean tryAcquire() {
        return busy.compareAndSet(false, true);
    }

    private void release() {
        busy.set(false);
    }

    /**
     * When true, submit uses the executor's tryExecute and turns a refusal into an error callback;
     * otherwise it calls execute and does not check acceptance.
     */
    public boolean isAsync() {
        return false;
    }

    /**
     * 业务入口：调用方需要先 acquire，请求执行结束或入队失败后释放。
     */
    public final void submit(TcpRequest request, TcpRequest.ResponseCallback callback) {
        ConnectionSession currentSession = null;
        // Only type 13 gets a ConnectionSession. It is linked and made current under sessionLock,
        // and the request receives a release action that calls clearOwner.
        if (request.getType() == 13) {
            currentSession = new ConnectionSession();
        }
        if (currentSession != null) {
            synchronized (sessionLock) {
                ConnectionSession.attach(currentSession, request);
                session.set(currentSession);
                currentSession.setSocket(socket);
            }
            request.setReleaseAction(new SessionReleaseTask(this, currentSession));
        }
        // The wrapped callback drops results after a cancel, and the rejection path below uses the
        // same wrapper.
        TcpRequest.ResponseCallback attemptCallback = wrapCallback(request, callback);
        ExecutorTask task = new ExecutorTask(
                ExecutorConfig.TCP_TASK_PREFIX + "_" + request.getType(),
                new MultiTask(this, request, attemptCallback, currentSession, (byte) 2));
        if (isAsync()) {
            boolean accepted = false;
            Throwable error = null;
            try {
                accepted = ConfigReporter.getInstance().tryExecute(task);
            } catch (Throwable t) {
                error = t;
            }
            // A refused or throwing tryExecute means the task never runs, so its release work
            // happens here: the session, which also clears busy, or just the busy flag.
            if (!accepted) {
                if (currentSession != null) {
                    releaseSession(currentSession, request);
                } else {
                    release();
                }
                // tryExecute returned false without throwing, so a saturation error is created to
                // report.
                if (error == null) {
                    error = new RejectedExecutionException("TCP-first executor is saturated");
                }
                if (!isCanceled(request)) {
                    notifyFailure(request, attemptCallback, error);
                }
            }
        } else {
            ConfigReporter.getInstance().execute(task);
        }
    }

    /**
     * Static bridge used by the anonymous Runnable in dispatch.
     */
    public static Throwable attemptFor(TcpConnector self, TcpRequest request, TcpRequest.ResponseCallback callback) {
        return self.attemptWithFallback(request, callback);
    }

    /**
     * Type 13 requests skip runLock and can run concurrently. Others run one at a time under
     * runLock, and the one-element array carries the Runnable's result back.
     */
    private Throwable dispatch(TcpRequest request, TcpRequest.ResponseCallback callback) {
        if (request.getType() == 13) {
            return attemptWithFallback(request, callback);
        }
        final Throwable[] box = new Throwable[1];
        Runnable run = new Runnable() {
            @Override
            public void run() {
                box[0] = attemptFor(TcpConnector.this, request, callback);
            }
        };
        runLocked(run);
        return box[0];
    }

    /** 跑完后归还 session 与 busy。 */
    private void runWithSession(TcpRequest request, TcpRequest.ResponseCallback callback,
                                final ConnectionSession attached) {
        try {
            // A request canceled before it starts gets no callback at all, but the finally block
            // still releases it.
            if (isCanceled(request)) {
                return;
            }
            // A null result means success or a cancel. Only a real error reaches notifyFailure,
            // which checks for a cancel again.
            Throwable error = isDispatchOnly() ? dispatch(request, callback) : attemptWithFallback(request, callback);
            if (error != null) {
                notifyFailure(request, callback, error);
            }
        } finally {
            if (attached != null) {
                releaseSession(attached, request);
            } else {
                release();
            }
        }
    }

    /**
     * Only type 13 callbacks are wrapped; a null callback stays null.
     */
    private TcpRequest.ResponseCallback wrapCallback(TcpRequest request, final TcpRequest.ResponseCallback callback) {
        return callback != null && request.getType() == 13
                ? new CancelAwareCallback(this, request, callback) : callback;
    }

    private void runLocked(Runnable task) {
        synchronized (runLock) {
            task.run();
        }
    }

    /**
     * Public form of isRetryable, used by ConnectionSession.onConnectResult.
     */
    public static boolean isRetryableError(Throwable e) {
        return isRetryable(e);
    }

    /**
     * Tries the request's primary endpoint, then at most one backup. A cancel at any point turns
     * the result into null, so no error is delivered. A request without endpoints gets a single
     * attemptOnce instead.
     */
    private Throwable attemptWithFallback(TcpRequest request, TcpRequest.ResponseCallback callback) {
        if (isCanceled(request)) {
            return null;
        }
        if (!request.hasEndpoints()) {
            return attemptOnce(request, callback);
        }
        Endpoint primary;
        try {
            primary = request.getEndpoint();
        } catch (Throwable throwable) {
            if (!isCanceled(request)) {
                handleIoError(throwable);
            }
            return throwable;
        }
        // wallTimeout is the request's absolute deadline. The primary gets half of what remains,
        // and the backup gets everything left up to wallTimeout.
        long wallTimeout = request.getDeadline();
        long primaryDeadline = deadlineFromTimeout(wallTimeout);
        Throwable lastError = tryEndpoint(request, callback, primary, primaryDeadline, "main");
        if (isCanceled(request)) {
            return null;
        }
        if (lastError == null) {
            return null;
        }
        Endpoint backup = request.getBackupEndpoint();
        // The backup is skipped, and the primary's error returned, when the backup is missing or
        // invalid, identical to the primary, or the wall deadline has already passed.
        if (backup == null || TextUtils.isEmpty(backup.getHost()) || backup.getPort() <= 0) {
            return lastError;
        }
        if (primary != null && TextUtils.equals(primary.getHost(), backup.getHost())
                && primary.getPort() == backup.getPort()) {
            return lastError;
        }
        if (wallTimeout > 0 && wallTimeout <= SystemClock.elapsedRealtime()) {
            return lastError;
        }
        if (isCanceled(request)) {
            return null;
        }
        // The backup starts on a new socket, so it cannot reuse the primary's connection.
        closeSocket();
        Throwable backupError = tryEndpoint(request, callback, backup, wallTimeout, "backup");
        if (isCanceled(request)) {
            return null;
        }
        return backupError;
    }

    private static boolean isDifferentEndpoint(Endpoint first, Endpoint second) {
        if (second == null || TextUtils.isEmpty(second.getHost()) || second.getPort() <= 0) {
            return false;
        }
        return first == null
                || !TextUtils.equals(first.getHost(), second.getHost())
                || first.getPort() != second.getPort();
    }

    /** 遇到 SocketException 时关闭 socket 并对同一端点重试一次。 */
    private Throwable tryEndpoint(TcpRequest request, TcpRequest.ResponseCallback callback,
                                  Endpoint endpoint, long wallTimeout, String phase) {
        // An unusable endpoint is returned as an error rather than thrown, so attemptWithFallback
        // can still move on to the backup.
        if (endpoint == null || TextUtils.isEmpty(endpoint.getHost()) || endpoint.getPort() <= 0) {
            return new IllegalArgumentException(CommonUtils.concat("TCP ", phase, " endpoint is empty"));
        }
        if (isCanceled(request)) {
            return null;
        }
        try {
            attemptEndpoint(request, callback, endpoint, wallTimeout);
            return null;
        } catch (SocketException se) {
            // Only SocketException gets a second try; this includes connect and reset errors and
            // readByte's end of stream. The first failure is counted and the socket closed, so the
            // retry reconnects.
            if (isCanceled(request)) {
                return null;
            }
            if (!isCanceled(request)) {
                reportFailure();
            }
            closeSocket();
            try {
                if (isCanceled(request)) {
                    return null;
                }
                attemptEndpoint(request, callback, endpoint, wallTimeout);
                return null;
            } catch (Throwable ex) {
                if (isCanceled(request)) {
                    return null;
                }
                if (!isCanceled(request)) {
                    handleIoError(ex);
                }
                return ex;
            }
        } catch (Throwable t) {
            // Other errors, such as SocketTimeoutException, EOFException or an exception from the
            // subclass, are not retried. handleIoError counts a failure and closes the socket only
            // for the retryable kinds.
            if (isCanceled(request)) {
                return null;
            }
            if (!isCanceled(request)) {
                handleIoError(t);
            }
            return t;
        }
    }

    /**
     * Sends, then lets the subclass handle the reply. reportSuccess runs only when handleRequest
     * returns true, which the base version never does, so by default success is reported from
     * readResponse.
     */
    private void attemptEndpoint(TcpRequest request, TcpRequest.ResponseCallback callback,
                                 Endpoint endpoint, long wallTimeout) throws Exception {
        if (isCanceled(request)) {
            return;
        }
        sendSerialized(request, endpoint, wallTimeout);
        if (isCanceled(request)) {
            return;
        }
        if (handleRequest(request, callback)) {
            reportSuccess();
        }
    }

    /**
     * Same send, handle and single SocketException retry as tryEndpoint, but with no explicit
     * endpoint and the request's whole deadline, so connect falls back to the request's own
     * endpoint.
     */
    private Throwable attemptOnce(TcpRequest request, TcpRequest.ResponseCallback callback) {
        if (isCanceled(request)) {
            return null;
        }
        long wallTimeout = request.getDeadline();
        try {
            sendSerialized(request, null, wallTimeout);
            if (handleRequest(request, callback)) {
                reportSuccess();
            }
            return null;
        } catch (SocketException se) {
            if (isCanceled(request)) {
                return null;
            }
            if (!isCanceled(request)) {
                reportFailure();
            }
            closeSocket();
            try {
                if (isCanceled(request)) {
                    return null;
                }
                sendSerialized(request, null, wallTimeout);
                if (handleRequest(request, callback)) {
                    reportSuccess();
                }
                return null;
            } catch (Throwable ex) {
                if (isCanceled(request)) {
                    return null;
                }
                if (!isCanceled(request)) {
                    handleIoError(ex);
                }
                return ex;
            }
        } catch (Throwable t) {
            if (isCanceled(request)) {
                return null;
            }
            if (!isCanceled(request)) {
                handleIoError(t);
            }
            return t;
        }
    }

    /**
     * Non-13 requests hold the connector's monitor while sending, and closeSocket takes the same
     * monitor. Type 13 sends are not serialized here.
     */
    private void sendSerialized(TcpRequest request, Endpoint endpoint, long deadline) throws IOException {
        if (request.getType() != 13) {
            synchronized (this) {
                sendRequest(request, endpoint, deadline);
            }
            return;
        }
        sendRequest(request, endpoint, deadline);
    }

    /**
     * Runs after the packet has been written. readResponse and readProtocolResponse can read the
     * reply and invoke the callback.
     */
    public abstract void execute(TcpRequest request, TcpRequest.ResponseCallback callback) throws Exception;

    /**
     * End of stream is a SocketException, so tryEndpoint retries it. The result is the signed byte
     * (0xFF returns -1), and the shared buffer is zeroed after each call.
     */
    public final int readByte(InputStream input) throws IOException {
        if (input.read(singleByte, 0, 1) == -1) {
            throw new SocketException("Socket.InputStream read length = -1!");
        }
        int data = singleByte[0];
        singleByte[0] = 0;
        return data;
    }

    /**
     * Read <i>exactly</i> {@code length} bytes into {@code buffer} (loops until full or stream close).
     */
    private void readFully(InputStream input, byte[] buffer, int length, TcpRequest request) throws IOException {
        // The deadline comes from the connector field set by sendRequest, not from the request. A
        // null request reads with no deadline, limited only by the socket's current timeout.
        long readDeadline = request != null ? deadline : 0L;
        if (readDeadline > 0) {
            readExactlyWithDeadline(input, buffer, length, readDeadline, new TimeoutClock() {
                @Override
                public long now() {
                    return SystemClock.elapsedRealtime();
                }

                @Override
                public void setTimeout(int timeout) {
                    Socket currentSocket = socket;
                    if (currentSocket != null) {
                        try {
                            // The socket timeout never exceeds readTimeout, even when more time
                            // remains before the deadline.
                            currentSocket.setSoTimeout(Math.min(readTimeout(), timeout));
                        } catch (Throwable ignored) {
                        }
                    }
                }
            });
            return;
        }
        readExactly(input, buffer, length);
    }

    /**
     * Short reads are looped. End of stream before length bytes throws EOFException, and a length
     * of 0 reads nothing.
     */
    public static void readExactly(InputStream input, byte[] buffer, int length) throws IOException {
        int total = 0;
        while (total < length) {
            int n = input.read(buffer, total, length - total);
            if (n < 0) {
                throw new EOFException("stream closed before reading " + length + " bytes");
            }
            total += n;
        }
    }

    /**
     * Before every read, the deadline is checked and the socket timeout is reset to what remains,
     * so a response arriving a few bytes at a time still fails at the deadline. Example: 800 ms
     * left with readTimeout 60,000 sets an 800 ms timeout for that read.
     */
    private static void readExactlyWithDeadline(InputStream input, byte[] buffer, int length,
                                                long deadline, TimeoutClock clock) throws IOException {
        int total = 0;
        while (total < length) {
            if (deadline > 0 && deadline <= clock.now()) {
                throw new SocketTimeoutException("TCP response deadline exceeded");
            }
            if (deadline > 0) {
                long remaining = Math.min(deadline - clock.now(), (long) Integer.MAX_VALUE);
                int timeout = (int) Math.max(1L, remaining);
                clock.setTimeout(timeout);
            }
            int n = input.read(buffer, total, length - total);
            if (n < 0) {
                throw new EOFException("stream closed before reading " + length + " bytes");
            }
            total += n;
        }
    }

    /**
     * Reads a 7-byte header (an ignored byte, a format byte, another ignored byte, a 4-byte
     * big-endian length), then the body. Format 2 is raw and format 3 is gzip. Any other format, a
     * length outside 1 to 5 MiB, or a body that fails to unzip is delivered as onSuccess(null)
     * with false. True is returned only after a UTF-8 payload has been delivered.
     */
    public final boolean readResponse(final TcpRequest request, TcpRequest.ResponseCallback callback) throws IOException {
        final InputStream input = socket.getInputStream();
        readFully(input, new byte[1], 1, request);
        byte[] formatBuffer = new byte[1];
        readFully(input, formatBuffer, 1, request);
        byte format = formatBuffer[0];
        if (format == 2) { // byte[]
        } else if (format == 3) { // gzip
        } else {
            // The rest of the frame is left unread, so the connection is closed rather than reused
            // for the next request.
            onResponseRead();
            closeSocket();
            if (callback != null) {
                callback.onSuccess(null);
            }
            return false;
        }
        readFully(input, new byte[1], 1, request);
        byte[] lenBuffer = new byte[4];
        readFully(input, lenBuffer, 4, request);
        // ByteBuffer reads big-endian: bytes 00 00 10 00 give 4,096.
        int length = ByteBuffer.wrap(lenBuffer).getInt();
        if (length <= 0 || length > MAX_RESPONSE_BYTES) {
            onResponseRead();
            closeSocket();
            if (callback != null) {
                callback.onSuccess(null);
            }
            return false;
        }
        byte[] data = new byte[length];
        readFully(input, data, length, request);
        // markResponse comes only after the whole body is in, so a failure during the body read
        // can still count as an in-flight failure.
        onResponseRead();
        byte[] payload = (format == 3) ? gunzip(data) : data;
        // A gzip body that fails to decompress still consumed the whole frame, so the connection
        // stays open.
        if (payload == null) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return false;
        }
        String json = new String(payload, "UTF-8");
        // Success is counted before the callback runs, so an exception thrown by the callback
        // cannot turn it into a counted failure.
        ConnectionSession currentSession = session.get();
        if (currentSession != null) {
            currentSession.reportSuccess();
        }
        if (callback != null) {
            callback.onSuccess(json);
        }
        return true;
    }

    private boolean readResponseResult(TcpRequest.ResponseCallback callback) throws IOException {
        return readResponse(null, callback);
    }

    private void readResponseOnly(TcpRequest.ResponseCallback callback) throws IOException {
        readResponse(null, callback);
    }

    private void onResponseRead() {
        ConnectionSession currentSession = session.get();
        if (currentSession != null) {
            currentSession.markResponse();
        }
    }

    private void disconnect() {
        closeSocket();
    }

    /**
     * A subclass may return true, which makes the caller report a host success after execute.
     */
    public boolean handleRequest(TcpRequest task, TcpRequest.ResponseCallback callback) throws Exception {
        execute(task, callback);
        return false;
    }

    /**
     * Non-retryable errors leave the connection open. Retryable ones count a failure, and the
     * socket is closed even if reporting throws.
     */
    private void handleIoError(Throwable e) {
        if (!isRetryable(e)) {
            return;
        }
        try {
            reportFailure();
        } finally {
            closeSocket();
        }
    }

    /**
     * Holds the connector's monitor so it cannot interleave with a non-13 send. lastActivity is
     * reset to 0 in every case, so the idle check waits for new activity.
     */
    private void closeSocket() {
        synchronized (this) {
            try {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (Exception ignored) {
            } finally {
                lastActivity = 0;
            }
        }
    }

    /**
     * 绑定 session 到当前 connector，并给请求挂上释放 session 的任务。
     */
    private void bindSession(ConnectionSession session, TcpRequest task) {
        synchronized (sessionLock) {
            ConnectionSession.attach(session, task);
            this.session.set(session);
            session.setSocket(socket);
        }
        task.setReleaseAction(new SessionReleaseTask(this, session));
    }

    /**
     * Run through the request's SessionReleaseTask, and does nothing if another session has taken
     * over. Otherwise it closes the session and, unless markClosed keeps the socket for a pending
     * HB_TIMEOUT connect, detaches that socket from the connector when it is still the connector's
     * own and closes it.
     */
    public static void clearOwner(TcpConnector self, ConnectionSession s) {
        boolean closedState = false;
        Socket closingSocket = null;
        synchronized (self.sessionLock) {
            if (self.session.get() != s) {
                return; // 已被其他 session 接管
            }
            closedState = s.markClosed();
            closingSocket = s.socket;
            if (closedState && closingSocket != null && self.socket == closingSocket) {
                // 只在 connector 仍持有同一 socket 时清空。
                self.socket = null;
            }
        }
        // close() 在 sessionLock 外执行。
        if (closedState) {
            ConnectionSession.closeDetached(closingSocket);
        }
    }

    private void clearSession(ConnectionSession s) {
        boolean closedState;
        Socket closingSocket;
        synchronized (sessionLock) {
            if (session.get() != s) {
                return;
            }
            closedState = s.markClosed();
            closingSocket = s.socket;
            if (closedState && closingSocket != null && socket == closingSocket) {
                socket = null;
            }
        }
        if (closedState) {
            ConnectionSession.closeDetached(closingSocket);
        }
    }

    /**
     * Ends a session's hold. It finishes the state, clears the session as current if it still is,
     * and for a canceled request detaches and closes the session's socket; an uncanceled request
     * leaves the socket connected for reuse. busy is cleared inside the lock, and onReleased is
     * called last, after any close.
     */
    private void releaseSession(ConnectionSession s, TcpRequest task) {
        Socket deferredClose = null;
        synchronized (sessionLock) {
            s.cancelIfCanceled();
            // 清除占用，直到成功或已被其他 session 替换
            while (!session.compareAndSet(s, null) && session.get() == s) {
            }
            if (isCanceled(task)) {
                deferredClose = s.socket;
                if (deferredClose != null && socket == deferredClose) {
                    socket = null;
                }
            }
            release();
        }
        if (deferredClose != null) {
            s.closeAndFinish(deferredClose);
        }
        task.onReleased();
    }

    /**
     * The cancel is checked both before and after the stack trace is reported, so a request
     * canceled in between gets no onError.
     */
    private static void notifyFailure(TcpRequest task, TcpRequest.ResponseCallback callback, Throwable throwable) {
        if (isCanceled(task)) {
            return;
        }
        if (throwable != null) {
            throwable.getMessage();
            StackTraceReporter.report(throwable.getStackTrace());
        }
        if (!isCanceled(task) && callback != null) {
            callback.onError(throwable);
        }
    }

    /**
     * Returns null for empty input or any decompression error. The output buffer starts at twice
     * the input size.
     */
    private static byte[] gunzip(byte[] data) {
        if (data.length == 0) {
            return null;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length << 1);
        try (GZIPInputStream decompress = new GZIPInputStream(bais)) {
            int readSize;
            byte[] buffer = new byte[1024];
            while ((readSize = decompress.read(buffer)) > 0) {
                baos.write(buffer, 0, readSize);
            }
            return baos.toByteArray();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Prefers the connected socket's peer address and falls back to the address recorded at
     * resolve time, for example after closeSocket has nulled the socket.
     */
    private String remoteHost() {
        try {
            InetAddress address = socket != null ? socket.getInetAddress() : null;
            return address != null ? address.getHostAddress() : remoteAddress;
        } catch (Throwable e) {
            return remoteAddress;
        }
    }
}
