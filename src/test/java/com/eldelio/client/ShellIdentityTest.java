package com.eldelio.client;

import static com.eldelio.client.ShellStatusTest.SHELL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import host.AppHost;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * initialize and ensureInstallationIdentity pass the identity's integrity check first; it refuses
 * here, as for any unofficial build. What lies behind it: unnamed.InstallationIdentityTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellIdentityTest {

    @Test
    public void initializeAndEnsureInstallationIdentityAreRefusedByTheIntegrityCheck() {
        AppHost.resetStandIns();
        MainActivity activity = AppHost.launch().get();
        assertEquals("client_integrity", AppHost.call(activity, SHELL, "initialize", Map.of("platform", "android")).getErrorCode());
        assertEquals("client_integrity", AppHost.call(activity, SHELL, "ensureInstallationIdentity", Collections.emptyMap()).getErrorCode());
        assertFalse(new File(activity.getNoBackupFilesDir(), "identity").exists());
        Map<?, ?> status = (Map<?, ?>) AppHost.call(activity, SHELL, "status", Collections.emptyMap()).getValue();
        assertEquals(false, status.get("initialized"));
    }
}
