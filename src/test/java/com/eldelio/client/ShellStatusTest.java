package com.eldelio.client;

import static org.junit.Assert.assertEquals;

import host.AppHost;
import host.ShadowBridge;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellStatusTest {
    private MainActivity activity;

    @Before
    public void openApp() {
        AppHost.resetStandIns();
        activity = AppHost.launch().get();
    }

    @Test
    public void statusMergesTheRuntimeAnswerWithTheServiceState() {
        ShadowBridge.initializeForHost();
        DartExecutor.Reply reply = AppHost.call(activity, "com.eldelio.client/shell", "status", Collections.emptyMap());
        assertEquals(DartExecutor.Reply.Kind.SUCCESS, reply.getKind());
        Map<?, ?> connection = (Map<?, ?>) ((Map<?, ?>) reply.getValue()).get("connection");
        assertEquals("stopped", connection.get("state"));
    }

    @Test
    public void anUnknownMethodIsNotImplemented() {
        DartExecutor.Reply reply = AppHost.call(activity, "com.eldelio.client/shell", "bogus", Collections.emptyMap());
        assertEquals(DartExecutor.Reply.Kind.NOT_IMPLEMENTED, reply.getKind());
    }
}
