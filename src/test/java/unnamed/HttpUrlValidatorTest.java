/*
 * isValidUrl always accepts https. With the second argument false, it also accepts plain http, but
 * only to a loopback host: 127.x.y.z, localhost or [::1]. With true, plain http is refused even to
 * a loopback host. Any other scheme fails either way.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The URL rules that openExternalWeb and the update download rest on. */
public class HttpUrlValidatorTest {

    @Test
    public void httpsIsAcceptedAndPlainHttpOnlyForLoopbackWhenAllowed() {
        assertTrue(HttpUrlValidator.isValidUrl("https://example.com/path?q=1#top", true));
        // Both the scheme and the host are compared without regard to case.
        assertTrue(HttpUrlValidator.isValidUrl("HTTPS://Example.com", true));
        assertTrue(HttpUrlValidator.isValidUrl("http://127.0.0.1:8080/", false));
        assertTrue(HttpUrlValidator.isValidUrl("http://localhost/", false));
        assertTrue(HttpUrlValidator.isValidUrl("http://[::1]/", false));
        assertFalse(HttpUrlValidator.isValidUrl("http://127.0.0.1/", true));
        assertFalse(HttpUrlValidator.isValidUrl("http://example.com/", false));
        assertFalse(HttpUrlValidator.isValidUrl("ftp://example.com/", false));
    }

    @Test
    public void loopbackAddressesMustBeWellFormed() {
        // A loopback address must have exactly four parts, each from 0 to 255 with no leading
        // zero, and the first part must be 127.
        assertTrue(HttpUrlValidator.isValidUrl("http://127.255.0.1/", false));
        assertFalse(HttpUrlValidator.isValidUrl("http://127.256.0.1/", false));
        assertFalse(HttpUrlValidator.isValidUrl("http://127.01.0.1/", false));
        assertFalse(HttpUrlValidator.isValidUrl("http://127.0.1/", false));
        assertFalse(HttpUrlValidator.isValidUrl("http://128.0.0.1/", false));
    }

    @Test
    public void malformedInputIsRejected() {
        // Each of these fails on one point: empty input, a leading space, a backslash, user info,
        // port 0, an empty port, a bad percent escape in the path or the fragment, or an empty
        // host.
        assertFalse(HttpUrlValidator.isValidUrl("", false));
        assertFalse(HttpUrlValidator.isValidUrl(" https://example.com", false));
        assertFalse(HttpUrlValidator.isValidUrl("https://exa\\mple.com", false));
        assertFalse(HttpUrlValidator.isValidUrl("https://user@example.com/", false));
        assertFalse(HttpUrlValidator.isValidUrl("https://example.com:0/", false));
        assertFalse(HttpUrlValidator.isValidUrl("https://example.com:/", false));
        assertFalse(HttpUrlValidator.isValidUrl("https://example.com/a%zz", false));
        assertFalse(HttpUrlValidator.isValidUrl("https://example.com/#%", false));
        assertFalse(HttpUrlValidator.isValidUrl("https:///path", false));
    }
}
