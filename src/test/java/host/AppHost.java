/*
 * Helpers for Robolectric tests that start MainActivity and answer for the Dart side of its method
 * channels. launch builds the activity from a launcher intent. launchShown and launchWithAds then
 * add window visibility, focus and the ad start. call delivers one channel call and idles until
 * the reply is done, and pushes reads back the calls the app sent out. idle both sleeps in real
 * time and advances the main looper, so executor threads and posted tasks both make progress;
 * until and runServicesUntil poll through it. resetStandIns must run before each launch, because
 * services and TunService's statics survive from one test to the next.
 */
package host;

import android.content.Intent;
import android.os.Looper;

import com.anythink.core.api.ATTestNetwork;
import com.eldelio.client.MainActivity;
import com.eldelio.client.TunService;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import unnamed.ConnectionState;
import unnamed.DelayedAction;
import unnamed.StateMachine;
import unnamed.VpnErrorType;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Test support: opens MainActivity as the launcher does and plays Dart's part on its channels. */
public final class AppHost {
    private AppHost() {
    }

    /** Android's part for TunService; deliverStartedServices() runs the intents the app sent. */
    public static ServiceHost services = new ServiceHost();

    /**
     * Stand-ins registered through robolectric.properties, and TunService's statics, keep their
     * state between the tests of one sandbox: each test starts from a stopped tunnel.
     */
    public static void resetStandIns() {
        ShadowBridge.reset();
        ShadowVpnServiceBuilder.reset();
        ATTestNetwork.setFill(false);
        // The old host is destroyed before it is replaced, so a service started by an earlier test
        // does not stay running beside the new one.
        services.destroy();
        services = new ServiceHost();
        StateMachine state = TunService.state;
        // The StateMachine's fields are written under its own monitor, so they change together and
        // a thread holding the same lock never sees half a reset.
        synchronized (state) {
            state.generation++;
            state.state = ConnectionState.STOPPED;
            state.message = "";
            state.errorReason = VpnErrorType.FAILED;
            state.restartRequested = false;
        }
        TunService.listeners.clear();
        TunService.pendingPreferenceRequests.clear();
        TunService.currentService.set(null);
    }

    public static ActivityController<MainActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /**
     * launch(), then Android's part once the activity is up: the release check's own answer (a
     * refusal here) has reached the UI thread, and the window manager has shown the window and
     * focused it (Robolectric leaves it app-invisible and unfocused).
     */
    public static ActivityController<MainActivity> launchShown() throws Exception {
        ActivityController<MainActivity> controller = launch();
        // The empty task's Future blocks until runtimeExecutor has reached it. The idle(10) below
        // then runs whatever that executor posted to the main looper.
        controller.get().runtimeExecutor.submit(() -> { }).get();
        controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        controller.windowFocusChanged(true);
        // This gives the main looper 10 ms to run the visibility and focus changes just
        // dispatched.
        idle(10);
        return controller;
    }

    /** launchShown(), then the ads start as they do behind a passed release check. */
    public static ActivityController<MainActivity> launchWithAds() throws Exception {
        ActivityController<MainActivity> controller = launchShown();
        new DelayedAction(controller.get(), true, (byte) 0).run();
        idle(10);
        return controller;
    }

    /** Delivers a call as Dart would and waits for the reply, running the main looper meanwhile. */
    public static DartExecutor.Reply call(MainActivity activity, String channel, String method, Object arguments) {
        DartExecutor.Reply reply = activity.getFlutterEngine().getDartExecutor().deliver(channel, method, arguments);
        // There are at most 1000 rounds of 10 ms, about ten seconds. After that the reply is
        // returned even if isDone() is still false, so callers that read its value must accept
        // that case.
        for (int i = 0; i < 1000 && !reply.isDone(); i++) {
            idle(10);
        }
        return reply;
    }

    /** Idles in short steps until the condition holds, for at most about five seconds. */
    public static void until(BooleanSupplier condition) {
        // There are at most 500 rounds of 10 ms. If the condition never holds, this returns
        // without any error, and the caller has to check the condition again.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle(10);
        }
    }

    /** What the app has pushed on the channel so far, oldest first, as "method arguments". */
    public static java.util.List<String> pushes(MainActivity activity, String channel) {
        java.util.List<String> pushes = new java.util.ArrayList<>();
        for (DartExecutor.OutgoingCall call : activity.getFlutterEngine().getDartExecutor().getOutgoingCalls()) {
            if (call.channel.equals(channel)) {
                // String concatenation uses the arguments' toString, so a map appears as
                // "{key=value, ...}" and a missing argument as "null", for example "ready null".
                pushes.add(call.method + " " + call.arguments);
            }
        }
        return pushes;
    }

    /** Plays Android's part for TunService and lets time pass until the condition holds (at most 5 s). */
    public static boolean runServicesUntil(BooleanSupplier condition) {
        // Each round delivers the intents the app has started, and only then tests the condition.
        // The extra call below delivers intents sent during the last round, and the result is read
        // again because until reports nothing.
        until(() -> services.deliverStartedServices() != null && condition.getAsBoolean());
        services.deliverStartedServices();
        return condition.getAsBoolean();
    }

    /** Keeps the executor's thread busy until the returned latch is counted down. */
    public static CountDownLatch hold(Executor executor) {
        CountDownLatch hold = new CountDownLatch(1);
        // The task occupies one of the executor's threads until countDown is called. On a
        // single-thread executor, every later task waits behind it, and if the latch is never
        // counted down that thread stays blocked.
        executor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return hold;
    }

    /** Lets real and looper time pass, so background threads and posted work both run. */
    public static void idle(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again, so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
        // Looper time advances separately from the real sleep. Tasks posted to the main looper and
        // due within these milliseconds run here, while the sleep gave background threads real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
