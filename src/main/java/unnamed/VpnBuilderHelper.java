/*
 * Wraps a single VpnService.Builder call so that callers mark the tunnel network as unmetered.
 */
package unnamed;

import android.net.VpnService;

public abstract class VpnBuilderHelper {
    /**
     * VpnService.Builder marks a VPN as metered unless told otherwise, so this explicitly reports
     * the tunnel as unmetered.
     */
    public static void disableMetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
