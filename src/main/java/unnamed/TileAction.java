package unnamed;

import android.content.Intent;
import android.net.VpnService;

import com.eldelio.client.QuickSettingsTileService;
import com.eldelio.client.TunService;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * One function object serves several tile actions; type picks the branch that invoke runs.
 */
public final class TileAction extends FunctionReferenceImpl implements Function0 {
   public final byte type;

   public TileAction(int arity, Object receiver, Class owner, String name, String signature, int flags, byte type) {
      super(arity, receiver, owner, name, signature, flags);
      this.type = type;
   }

   @Override
   public final Object invoke() {
      byte type = this.type;
      UnitValue unit = UnitValue.INSTANCE;
      switch (type) {
         case 0: {
            QuickSettingsTileService service = (QuickSettingsTileService) this.receiver;
            service.getClass();
            // The stopping state is shown before the stop intent is sent; if starting the service
            // throws, the tile is redrawn from the service state.
            service.renderState(SharedHelpers.quickTileStateFor(ConnectionState.STOPPING));

            Object result;
            try {
               result = service.startService(new Intent(service, TunService.class).setAction("com.eldelio.STOP"));
            } catch (Throwable e) {
               result = new FailureResult(e);
            }

            if (FailureResult.exceptionOrNull(result) != null) {
               service.refreshTile();
            }

            return unit;
         }
         case 1: {
            QuickSettingsTileService service = (QuickSettingsTileService) this.receiver;
            // Type 1 opens the app.
            service.openApp();
            return unit;
         }
         case 2: {
            QuickSettingsTileService service = (QuickSettingsTileService) this.receiver;
            service.getClass();

            Object prepared;
            try {
               // prepare returns null once VPN permission is granted; a thrown error counts as not
               // granted.
               prepared = VpnService.prepare(service) == null;
            } catch (Throwable e) {
               prepared = new FailureResult(e);
            }

            Boolean fallback = Boolean.FALSE;
            // Without VPN permission the app is opened, where consent can be given.
            if (!(Boolean) (prepared instanceof FailureResult ? fallback : prepared)) {
               service.openApp();
            } else {
               // The starting state is shown first; if the foreground start throws, the tile is
               // redrawn from the service state.
               service.renderState(SharedHelpers.quickTileStateFor(ConnectionState.STARTING));

               Object result;
               try {
                  result = service.startForegroundService(new Intent(service, TunService.class).setAction("com.eldelio.START"));
               } catch (Throwable e) {
                  result = new FailureResult(e);
               }

               if (FailureResult.exceptionOrNull(result) != null) {
                  service.refreshTile();
               }
            }

            return unit;
         }
         default:
            ((BannerPlatformView) this.receiver).reconcileVisibility();
            return unit;
      }
   }
}
