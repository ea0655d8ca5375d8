/*
 * Verifies that application startup in a secondary process gives WebView a data directory suffix
 * taken from the process name, and that the default process has no suffix.
 */
package com.eldelio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.WebViewFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EldeLioApplicationTest {

    private static String suffix() {
        // The suffix is read through reflection by calling the static getter on WebViewFactory by
        // name.
        return ReflectionHelpers.callStaticMethod(WebViewFactory.class, "getDataDirectorySuffix");
    }

    @Test
    public void eachOtherProcessGetsItsOwnWebViewDataDirectory() {
        // Before onCreate runs under a named secondary process, no suffix is set.
        assertNull(suffix());
        ShadowApplication.setProcessName("com.eldelio.app:ads");
        RuntimeEnvironment.getApplication().onCreate();
        // The part of the process name after the colon becomes the suffix.
        assertEquals("ads", suffix());
    }
}
