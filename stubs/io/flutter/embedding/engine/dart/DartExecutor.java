// Stand-in for the Flutter engine's DartExecutor, which is also the engine's BinaryMessenger.
// There is no Dart here: a host plays Dart's part. It delivers method calls to the handler
// registered for a channel name (deliver) and watches the calls the app sends with invokeMethod
// (addOutgoingListener, getOutgoingCalls).
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final List<OutgoingListener> outgoingListeners = new CopyOnWriteArrayList<>();
    private final List<OutgoingCall> outgoingCalls = new ArrayList<>();

    public BinaryMessenger getBinaryMessenger() {
        // Returns the executor itself, while Flutter's returns a separate messenger object that it
        // holds.
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Records the call and hands it to every outgoing listener, on the calling thread. */
    @Override
    public void send(String channel, MethodCall call) {
        // Any thread may send here, while Flutter's engine throws when a platform message is sent
        // off the main thread.
        OutgoingCall outgoing = new OutgoingCall(channel, call.method, call.arguments);
        synchronized (outgoingCalls) {
            outgoingCalls.add(outgoing);
        }
        for (OutgoingListener listener : outgoingListeners) {
            listener.onOutgoingCall(outgoing);
        }
    }

    // ---- Host side: what Dart and the engine would do ----

    /**
     * Delivers a call from "Dart" to the channel's handler, on the calling thread (the engine
     * calls handlers on the main thread, so a host should too). With no handler the reply is
     * notImplemented. A RuntimeException from the handler becomes the error reply
     * ("error", its message, its stack trace), as the engine sends it. The returned Reply
     * records the answer, which may come later and from another thread.
     */
    public Reply deliver(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to handle method call " + method + " on " + channel, e);
            if (reply.isDone()) {
                throw e;
            }
            reply.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
        return reply;
    }

    public void addOutgoingListener(OutgoingListener listener) {
        outgoingListeners.add(listener);
    }

    /** Every call the app has sent with invokeMethod since the engine was made, oldest first. */
    public List<OutgoingCall> getOutgoingCalls() {
        synchronized (outgoingCalls) {
            return new ArrayList<>(outgoingCalls);
        }
    }

    /** Told of each call the app sends, on the thread that sent it. */
    public interface OutgoingListener {
        void onOutgoingCall(OutgoingCall call);
    }

    /** One call the app sent to Dart. */
    public static final class OutgoingCall {
        public final String channel;
        public final String method;
        public final Object arguments;

        OutgoingCall(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }
    }

    /**
     * The app's answer to one delivered call. Only one answer is accepted; a second throws
     * IllegalStateException, as the engine's reply does. Answers are often posted to the main
     * thread: run the looper while polling isDone().
     */
    public static final class Reply implements MethodChannel.Result {
        public enum Kind { SUCCESS, ERROR, NOT_IMPLEMENTED }

        private final CountDownLatch done = new CountDownLatch(1);
        private Kind kind;
        private Object value;
        private String errorCode;
        private String errorMessage;

        @Override
        public void success(Object result) {
            finish(Kind.SUCCESS, result, null, null);
        }

        @Override
        public void error(String code, String message, Object details) {
            // The details are dropped, so the stack trace that deliver passes for a thrown
            // exception cannot be read back, while Flutter's engine passes details on to Dart.
            finish(Kind.ERROR, null, code, message);
        }

        @Override
        public void notImplemented() {
            finish(Kind.NOT_IMPLEMENTED, null, null, null);
        }

        private synchronized void finish(Kind kind, Object value, String code, String message) {
            if (this.kind != null) {
                throw new IllegalStateException("Reply already submitted");
            }
            this.kind = kind;
            this.value = value;
            this.errorCode = code;
            this.errorMessage = message;
            done.countDown();
        }

        public boolean isDone() {
            return done.getCount() == 0;
        }

        /** The kind of answer, or null while there is none. */
        public synchronized Kind getKind() {
            return kind;
        }

        public synchronized Object getValue() {
            return value;
        }

        public synchronized String getErrorCode() {
            return errorCode;
        }

        public synchronized String getErrorMessage() {
            return errorMessage;
        }
    }
}
