// Stand-in for Android's part in running TunService, for the start and the tests: Robolectric only
// records the intents that start a service. This creates TunService on its first start intent,
// hands each start intent to onStartCommand and destroys the service once it stops itself with
// its latest start id.
package host;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.eldelio.client.TunService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import static org.robolectric.Shadows.shadowOf;

public final class ServiceHost {
    private ServiceController<TunService> controller;
    private int lastStartId;

    /** The running TunService, or null. */
    public TunService service() {
        return controller == null ? null : controller.get();
    }

    /** Runs the service intents the app sent since the last call; returns what happened, one line each. */
    public List<String> deliverStartedServices() {
        List<String> events = new ArrayList<>();
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            ComponentName component = started.getComponent();
            // Intents for other services are only printed here; Android would create and start
            // those services.
            if (component == null || !component.getClassName().equals(TunService.class.getName())) {
                events.add("service " + started);
                continue;
            }
            if (controller == null) {
                controller = Robolectric.buildService(TunService.class, started).create();
                events.add("service TunService created");
            }
            events.add("service TunService start " + started.getAction());
            controller.withIntent(started).startCommand(0, ++lastStartId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (controller != null) {
            ShadowService shadow = shadowOf(controller.get());
            // Only a stopSelf ends the service here, whatever its bindings; Android keeps a bound
            // service alive and also honours stopService.
            if (shadow.isStoppedBySelf() && shadow.getStopSelfResultId() == lastStartId) {
                controller.destroy();
                controller = null;
                events.add("service TunService destroyed");
            }
        }
        return events;
    }

    /** Destroys a service still running, as Android does when the process ends. */
    public void destroy() {
        if (controller != null) {
            controller.destroy();
            controller = null;
        }
    }
}
