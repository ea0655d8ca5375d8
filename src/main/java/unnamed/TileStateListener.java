/*
 * Adapts a tile service to a Function1 listener that ignores the state it receives and redraws
 * through refreshTile.
 */
package unnamed;

import com.eldelio.client.QuickSettingsTileService;

import kotlin.jvm.functions.Function1;

/**
 * The tile's entry in TunService.listeners: every state change (delivered on the main thread)
 * redraws the tile.
 */
public final class TileStateListener implements Function1 {
    public final QuickSettingsTileService service;

    public TileStateListener(QuickSettingsTileService service) {
        this.service = service;
    }

    @Override
    public final Object invoke(Object state) {
        // The passed state is not used; refreshTile works out what to draw on its own.
        service.refreshTile();
        return UnitValue.INSTANCE;
    }
}
