/*
 * Tests status and sync and the rules every shell call shares: the connection map in an answer
 * takes TunService's own state over what the runtime reports, and thrown errors map to a small set
 * of error codes. SHELL is the channel name the other shell test classes import statically. The
 * tests write TunService.state fields directly and read back the connection map that status or
 * sync returns, so each step depends on the fields set in the steps before it.
 */
package com.eldelio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import host.AppHost;
import host.ShadowBridge;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ConnectionState;
import unnamed.StateException;
import unnamed.TamperDetectedException;
import unnamed.VpnErrorType;

/** status, sync and the rules every shell call rests on: the service merge and the error mapping. */
@RunWith(RobolectricTestRunner.class)
public class ShellStatusTest {
    /**
     * Channel name shared with the other shell tests through static import.
     */
    static final String SHELL = "com.eldelio.client/shell";
    private MainActivity activity;

    @Before
    public void openApp() {
        AppHost.resetStandIns();
        activity = AppHost.launch().get();
    }

    private Map<?, ?> connection(String method) {
        DartExecutor.Reply reply = AppHost.call(activity, SHELL, method, Collections.emptyMap());
        assertEquals(DartExecutor.Reply.Kind.SUCCESS, reply.getKind());
        // Asserting success first makes a failed call show as such instead of as a cast error on
        // the value.
        return (Map<?, ?>) ((Map<?, ?>) reply.getValue()).get("connection");
    }

    @Test
    public void statusMergesTheRuntimeAnswerWithTheServiceState() {
        ShadowBridge.initializeForHost();
        assertEquals("stopped", connection("status").get("state"));
    }

    @Test
    public void syncAnswersWithTheRuntimesSyncedState() {
        ShadowBridge.initializeForHost();
        assertEquals(true, ((Map<?, ?>) AppHost.call(activity, SHELL, "sync", Collections.emptyMap()).getValue()).get("initialized"));
    }

    @Test
    public void theServiceStateOverridesTheRuntimeView() {
        ShadowBridge.initializeForHost();
        // A stop reported by the runtime shows as failure failed while the service itself is still
        // stopped.
        ShadowBridge.reportStop("peer gone");
        assertEquals("failed", connection("status").get("failure"));
        // The service saying STARTING wins over the runtime's stopped view, and the earlier stop's
        // last_error is left out.
        TunService.state.state = ConnectionState.STARTING;
        Map<?, ?> starting = connection("status");
        assertEquals("starting", starting.get("state"));
        assertFalse(starting.containsKey("last_error"));
        // With the runtime having reported a stop but the service still RUNNING, the merged state
        // is stopping.
        TunService.state.state = ConnectionState.RUNNING;
        assertEquals("stopping", connection("status").get("state"));
        TunService.state.state = ConnectionState.STOPPED;
        TunService.state.message = "revoked by the system";
        TunService.state.errorReason = VpnErrorType.REVOKED;
        // A STOPPED service with a message and a REVOKED reason gives last_error and failure
        // revoked, and sync merges the same way as status.
        Map<?, ?> failed = connection("sync");
        assertEquals("revoked by the system", failed.get("last_error"));
        assertEquals("revoked", failed.get("failure"));
        // applyServiceState needs a runtime answer with content; an empty JSON object throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> MainActivity.applyServiceState(new JSONObject()));
    }

    @Test
    public void errorsMapToTheirCodes() {
        // Paired arrays: each error and the code replyError gives it, including the integrity
        // message carried by a plain IllegalStateException and a null error, which falls to
        // network.
        Throwable[] errors = {new TamperDetectedException("x", null), new IllegalStateException("客户端完整性验证失败，请安装官方版本"),
                new StateException("storage", null), new RuntimeException("other"), null};
        String[] codes = {"client_integrity", "client_integrity", "client_storage", "network", "network"};
        for (int i = 0; i < errors.length; i++) {
            // One-slot array so the anonymous Result can hand back the code it receives.
            String[] code = new String[1];
            activity.replyError(new MethodChannel.Result() {
                public void success(Object result) {}
                public void error(String errorCode, String message, Object details) { code[0] = errorCode; }
                public void notImplemented() {}
            }, errors[i]);
            assertEquals(codes[i], code[0]);
        }
    }

    @Test
    public void anUnknownMethodIsNotImplementedAndArgumentsMustBeAMap() {
        DartExecutor.Reply reply = AppHost.call(activity, SHELL, "bogus", Collections.emptyMap());
        assertEquals(DartExecutor.Reply.Kind.NOT_IMPLEMENTED, reply.getKind());
        // Arguments sent as a list instead of a map fail with network rather than being treated as
        // not implemented.
        assertEquals("network", AppHost.call(activity, SHELL, "status", List.of()).getErrorCode());
    }
}
