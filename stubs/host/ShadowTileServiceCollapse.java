// Stand-in for the system UI's part in TileService.startActivityAndCollapse(PendingIntent) (SDK 34+),
// which Robolectric's ShadowTileService does not shadow (the real method calls the tile's system
// service, absent here, and throws). The system starts the PendingIntent's activity and collapses
// the panel: here the PendingIntent is sent, so the start is recorded as any other activity start.
// Registered with shadows= in robolectric.properties; the rest stays Robolectric's ShadowTileService.
package host;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

@Implements(TileService.class)
public class ShadowTileServiceCollapse extends ShadowTileService {

    @Implementation(minSdk = 34)
    protected void startActivityAndCollapse(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        // Only sends the PendingIntent; the panel collapse the platform performs leaves no trace
        // here.
        pendingIntent.send();
    }
}
