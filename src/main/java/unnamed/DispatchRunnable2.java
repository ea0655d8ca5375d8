package unnamed;

import android.app.Activity;
import android.content.Context;

import androidx.activity.ComponentActivity;
import androidx.activity.ComponentDialog;
import androidx.activity.FullyDrawnReporter;
import androidx.core.app.ActivityCompat;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.window.area.WindowAreaControllerImpl;
import androidx.window.area.WindowAreaPresentationSessionCallback;
import androidx.window.area.WindowAreaSessionCallback;
import androidx.window.layout.adapter.extensions.ExtensionWindowBackendApi0;

import bridge.Bridge;

import com.dalrilor.fusion.asnp.adn.ad.ad.nativead.render.view.asnp.prefab.ScopeArcView;
import com.belrenor.china.formatbusiness.ui.RvDoubleTaskIncentiveTaskView;
import com.belrenor.sdk.basead.ui.guidetoclickv2.SwipeG2CV2View;
import com.eldelio.client.MainActivity;
import com.eldelio.client.TunService;
import com.varbto.utils.api.OnStaticScoreReadyListener;
import com.varbto.utils.performance.DevicePerformanceGrader;

import io.flutter.plugin.platform.PlatformViewsController;

import java.io.File;

/**
 * kind selects the target. payload must match the cast used by that case, or run throws
 * ClassCastException. Any kind above 21 goes to the default branch
 */
public final class DispatchRunnable2 implements Runnable {
    public final byte kind;
    public final Object payload;

    public DispatchRunnable2(Object obj, byte kind) {
        this.kind = kind;
        this.payload = obj;
    }

    @Override
    public final void run() {
        Object payload = this.payload;
        switch (this.kind) {
            case 0:
                ActivityCompat.a((Activity) payload);
                return;
            case 1:
                ((ComponentActivity) payload).invalidateMenu();
                return;
            case 2:
                ComponentDialog.a((ComponentDialog) payload);
                return;
            case 3:
                DevicePerformanceGrader.a((OnStaticScoreReadyListener) payload);
                return;
            case 4:
                ExtensionWindowBackendApi0.a((Consumer) payload);
                return;
            case 5:
                Fragment.b((Fragment) payload);
                return;
            case 6:
                FullyDrawnReporter.a((FullyDrawnReporter) payload);
                return;
            case 7: {
                MainActivity activity = (MainActivity) payload;
                int instanceCount = MainActivity.instanceCount;
                Object outcome;
                // Any throwable from either check becomes a FailureResult, so verified is false on
                // every failure, not only when the signer does not match
                try {
                    Context applicationContext = activity.getApplicationContext();
                    try {
                        CoreUtilsKt.verifyReleaseSigner(applicationContext);
                    } catch (IllegalStateException e) {
                        throw new SignatureCheckException("\u8fd9\u4e0d\u662f\u5b98\u65b9\u5b89\u88c5\u5305\uff0c\u53bb\u5b98\u7f51\u4e0b\u8f7d\u5b98\u65b9\u7248\u672c", e);
                    }
                    Bridge.verifyRelease();
                    outcome = yf.a;
                } catch (Throwable e) {
                    outcome = new FailureResult(e);
                }
                boolean verified = !(outcome instanceof FailureResult);
                // runOnUiThread runs the callback at once if already on the UI thread, and posts
                // it otherwise
                activity.runOnUiThread(new ReleaseCheckCallback(activity, verified, (byte) 0));
                return;
            }
            case 8:
                PlatformViewsController.d((PlatformViewsController) payload);
                return;
            case 9:
                ProcessLifecycleOwner.a((ProcessLifecycleOwner) payload);
                return;
            case 10:
                ((RvDoubleTaskIncentiveTaskView) payload).p();
                return;
            case 11:
                ScopeArcView.e((ScopeArcView) payload);
                return;
            case 12:
                ((SwipeG2CV2View) payload).d();
                return;
            case 13:
                ((ScheduledWork) payload).perform();
                return;
            case 14:
                TunService.runScheduledTask((TunService) payload);
                return;
            case 15:
                WindowAreaControllerImpl.b((WindowAreaPresentationSessionCallback) payload);
                return;
            case 16:
                WindowAreaControllerImpl.a((WindowAreaSessionCallback) payload);
                return;
            case 17:
                WindowAreaControllerImpl.RearDisplaySessionConsumer.b((WindowAreaControllerImpl.RearDisplaySessionConsumer) payload);
                return;
            case 18:
                com.anythink.core.common.c.b.i((Runnable) payload);
                return;
            case 19:
                ((com.belrenor.y1.e1) payload).a();
                return;
            case 20:
                com.dalrilor.fusion.o.n((com.dalrilor.fusion.o) payload);
                return;
            case 21:
                com.dalrilor.fusion.s.e((File) payload);
                return;
            default:
                com.dalrilor.fusion.z.e((com.dalrilor.fusion.z) payload);
                return;
        }
    }
}
