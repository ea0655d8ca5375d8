/*
 * Checks the installation identity step of the shell. Through the channel, initialize and
 * ensureInstallationIdentity are both refused with client_integrity before anything is stored, and
 * status still reports the runtime as not initialized. The second test bypasses the channel and
 * calls DispatchedAction.initializeRuntime directly with a seed from
 * InstallationIdentity.loadIdentity, covering what runs once the check has passed: the reply, the
 * handling of the seed and the clearing of a stopped tunnel's error.
 */
package com.eldelio.client;

import static com.eldelio.client.ShellStatusTest.SHELL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import host.AppHost;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import unnamed.DispatchedAction;
import unnamed.InstallationIdentity;
import unnamed.RuntimeResponse;
import unnamed.VpnErrorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * initialize and ensureInstallationIdentity pass the identity's integrity check first; it refuses
 * here, as for any unofficial build. The tests of what lies behind it begin at the first call
 * after the check (and unnamed.InstallationIdentityTest at loadIdentity).
 */
@RunWith(RobolectricTestRunner.class)
public class ShellIdentityTest {

    @Test
    public void initializeAndEnsureInstallationIdentityAreRefusedByTheIntegrityCheck() {
        AppHost.resetStandIns();
        MainActivity activity = AppHost.launch().get();
        assertEquals("client_integrity", AppHost.call(activity, SHELL, "initialize", Map.of("platform", "android")).getErrorCode());
        assertEquals("client_integrity", AppHost.call(activity, SHELL, "ensureInstallationIdentity", Collections.emptyMap()).getErrorCode());
        // The refusal comes before the identity is written, so no identity file exists in the
        // no-backup directory.
        assertFalse(new File(activity.getNoBackupFilesDir(), "identity").exists());
        Map<?, ?> status = (Map<?, ?>) AppHost.call(activity, SHELL, "status", Collections.emptyMap()).getValue();
        assertEquals(false, status.get("initialized"));
    }

    @Test
    public void initializeBehindTheCheckHandsTheSeedToTheRuntimeAndClearsAStoppedTunnelsError() throws Exception {
        AppHost.resetStandIns();
        MainActivity activity = AppHost.launch().get();
        // A leftover message and RECOVERY reason from an earlier stopped tunnel, which the
        // initialize below must clear.
        TunService.state.message = "授权已过期";
        TunService.state.errorReason = VpnErrorType.RECOVERY;
        byte[] seed = InstallationIdentity.loadIdentity(activity.getApplicationContext(), true);

        // Arguments are passed as the JSON text the channel call would carry, with the seed as a
        // separate byte array.
        RuntimeResponse reply = (RuntimeResponse) DispatchedAction.initializeRuntime(activity, "{\"platform\":\"android\"}", seed);

        assertEquals(true, reply.value.get("initialized"));
        assertEquals("stopped", ((Map<?, ?>) reply.value.get("connection")).get("state"));
        // The seed array holds only zeros afterwards, so initializeRuntime overwrites the caller's
        // array once it has used it.
        assertArrayEquals(new byte[32], seed);
        assertEquals("", TunService.state.message);
        // The error reason is reset to FAILED rather than left as RECOVERY, while the message
        // becomes empty.
        assertEquals(VpnErrorType.FAILED, TunService.state.errorReason);
    }
}
