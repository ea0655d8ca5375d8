// The start: stands in for Android and for the Dart side of the app. It opens MainActivity under
// Robolectric (the Android host here) with the launcher intent and then plays the host's part, no
// more, from lines on standard input:
//   <channel> <method> [<JSON arguments>]   delivers a method call, prints the reply
//   wait <seconds>                          lets time pass, running the main looper meanwhile
//   consent allow|deny                      answers the VPN consent screen
//   tile listen|click|stop                  binds the Quick Settings tile, listens, clicks, stops listening
//   notification <n>                        presses the n-th action (0 first) of the app's notification
//   activity pause|resume|stop|start|focus|unfocus|intent <action>
//                                           the activity's life, as the user leaving or returning drives it
//   view <type> <id> [<JSON arguments>]     creates a platform view, as the engine would for Dart
//   install <package> [<label>]             installs an app on the device
//   runtime initialized                     puts the Go runtime replacement in the state a successful
//                                           initialize leaves (the app's own checks still refuse)
// It prints every push the app sends (invokeMethod), every activity it starts, the notification,
// the tile and the TUN device's configuration as they change. As Android would, it creates
// TunService on its first start intent, hands each start intent to onStartCommand and destroys the
// service when it stops itself.
package host;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.service.quicksettings.Tile;

import com.eldelio.client.MainActivity;
import com.eldelio.client.QuickSettingsTileService;

import io.flutter.embedding.engine.dart.DartExecutor;

import unnamed.SharedHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public final class Start {
    private static final int VPN_CONSENT_REQUEST = 7001;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DartExecutor dart;
    private final ServiceHost services = new ServiceHost();
    private final Map<DartExecutor.Reply, String> pendingReplies = new java.util.LinkedHashMap<>();
    private ServiceController<QuickSettingsTileService> tileController;
    private ShadowActivity.IntentForResult pendingConsent;
    private String lastNotifications = "";
    private String lastTile = "";
    private ShadowVpnServiceBuilder.Established lastTun;

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        // The window manager shows the window and focuses it (Robolectric leaves both to the host).
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        controller.windowFocusChanged(true);
        dart = activity.getFlutterEngine().getDartExecutor();
        dart.addOutgoingListener(call -> System.out.println("push " + call.channel + " " + call.method + " " + json(call.arguments)));
        System.out.println("started " + activity.getClass().getName());
        pump(300);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                command(line);
            } catch (Exception | AssertionError error) {
                System.out.println("host error: " + error);
            }
            pump(300);
        }
        // Android gives a process it ends no callbacks; here the activity is paused, stopped and
        // destroyed, and a running TunService destroyed, before exit.
        controller.pause().stop().destroy();
        services.destroy();
        pump(100);
    }

    private void command(String line) throws Exception {
        String[] parts = line.split("\\s+", 3);
        String rest = parts.length > 2 ? parts[2] : null;
        switch (parts[0]) {
            case "wait":
                pump((long) (Double.parseDouble(parts[1]) * 1000));
                return;
            case "consent":
                if (pendingConsent == null) {
                    System.out.println("no consent screen is open");
                    return;
                }
                if (!parts[1].equals("allow") && !parts[1].equals("deny")) {
                    System.out.println("consent allow|deny");
                    return;
                }
                boolean allow = parts[1].equals("allow");
                if (allow) {
                    ShadowVpnService.setPrepareResult(null);
                }
                ShadowActivity.IntentForResult consent = pendingConsent;
                pendingConsent = null;
                // Starting the consent screen never paused the activity here, as starting another
                // activity does on Android, so the result reaches onActivityResult at once,
                // without the pause and resume a device puts around it.
                shadowOf(activity).receiveResult(consent.intent, allow ? android.app.Activity.RESULT_OK : android.app.Activity.RESULT_CANCELED, null);
                return;
            case "activity":
                activity(parts[1], rest);
                return;
            case "notification":
                pressNotificationAction(Integer.parseInt(parts[1]));
                return;
            case "tile":
                tile(parts[1]);
                return;
            case "view": {
                String[] view = line.split("\\s+", 4);
                Object viewArgs = view.length > 3 ? parse(view[3]) : null;
                // Dart lays the view out in a full-width box, 150 pixels high.
                activity.getFlutterEngine().getPlatformViewsController().createView(view[1], Integer.parseInt(view[2]), viewArgs,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT, 150);
                System.out.println("view " + view[1] + " " + view[2] + " created");
                return;
            }
            case "install": {
                // A package installed on the device, with a label to show.
                android.content.pm.PackageInfo installed = new android.content.pm.PackageInfo();
                installed.packageName = parts[1];
                installed.applicationInfo = new android.content.pm.ApplicationInfo();
                installed.applicationInfo.packageName = parts[1];
                installed.applicationInfo.nonLocalizedLabel = rest != null ? rest : parts[1];
                shadowOf(activity.getPackageManager()).installPackage(installed);
                System.out.println("installed " + parts[1]);
                return;
            }
            case "runtime":
                if (!parts[1].equals("initialized")) {
                    System.out.println("runtime initialized");
                    return;
                }
                System.out.println("runtime " + ShadowBridge.initializeForHost());
                return;
            default:
                deliver(parts[0], parts.length > 1 ? parts[1] : "", rest);
        }
    }

    private void deliver(String channel, String method, String arguments) throws Exception {
        Object args = arguments == null ? null : parse(arguments);
        DartExecutor.Reply reply = dart.deliver(channel, method, args);
        pendingReplies.put(reply, method);
        // A reply that waits for the user (the consent screen, say) is printed when it comes.
        for (long deadline = System.currentTimeMillis() + 5_000; !reply.isDone() && System.currentTimeMillis() < deadline; ) {
            step(20);
        }
        if (!reply.isDone()) {
            System.out.println("reply " + method + " pending");
        }
    }

    private void replies() {
        for (java.util.Iterator<Map.Entry<DartExecutor.Reply, String>> it = pendingReplies.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<DartExecutor.Reply, String> entry = it.next();
            DartExecutor.Reply reply = entry.getKey();
            if (!reply.isDone()) {
                continue;
            }
            it.remove();
            String text;
            switch (reply.getKind()) {
                case SUCCESS:
                    text = json(reply.getValue());
                    break;
                case ERROR:
                    text = "error " + reply.getErrorCode() + (reply.getErrorMessage() == null ? "" : " " + reply.getErrorMessage());
                    break;
                default:
                    text = "not implemented";
            }
            System.out.println("reply " + entry.getValue() + " " + text);
        }
    }

    private void tile(String action) {
        if (tileController == null) {
            // Only create() runs: onBind, which Android calls on a TileService before any
            // listening, never happens here, and each command calls the service object directly.
            tileController = Robolectric.buildService(QuickSettingsTileService.class).create();
        }
        QuickSettingsTileService tile = tileController.get();
        switch (action) {
            case "listen":
                tile.onStartListening();
                break;
            case "click":
                tile.onClick();
                break;
            case "stop":
                tile.onStopListening();
                break;
            default:
                System.out.println("tile listen|click|stop");
        }
    }

    /** Android's part in the activity's life: the user leaves, returns, or opens it with an intent. */
    private void activity(String action, String intentAction) {
        switch (action) {
            case "pause":
                controller.pause();
                break;
            case "resume":
                controller.resume();
                break;
            case "stop":
                controller.stop();
                break;
            case "start":
                controller.restart();
                break;
            case "focus":
            case "unfocus":
                controller.windowFocusChanged(action.equals("focus"));
                break;
            case "intent":
                controller.newIntent(new Intent(intentAction));
                break;
            default:
                System.out.println("activity pause|resume|stop|start|focus|unfocus|intent <action>");
        }
    }

    /** The user presses an action (0 for the first) of the app's notification. */
    private void pressNotificationAction(int index) throws Exception {
        for (StatusBarNotification posted : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification.Action[] actions = posted.getNotification().actions;
            // The first active notification with an action at that index is used, where on a
            // device the user presses one chosen notification.
            if (actions != null && index < actions.length) {
                System.out.println("pressed " + actions[index].title);
                actions[index].actionIntent.send();
                return;
            }
        }
        System.out.println("no notification has that action");
    }

    /** Runs the main looper and lets real time pass for the background threads, then reports. */
    private void pump(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            step(20);
        } while (System.currentTimeMillis() < end);
    }

    private void step(long millis) throws Exception {
        Thread.sleep(millis);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        services();
        activities();
        report();
        replies();
    }

    private void services() {
        services.deliverStartedServices().forEach(System.out::println);
    }

    private void activities() {
        List<Intent> forResult = new ArrayList<>();
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            forResult.add(started.intent);
            if (started.requestCode == VPN_CONSENT_REQUEST) {
                pendingConsent = started;
                System.out.println("activity VPN consent screen (answer with: consent allow|deny)");
            } else {
                System.out.println("activity " + describe(started.intent) + (started.requestCode > 0 ? " for result " + started.requestCode : ""));
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (forResult.stream().noneMatch(started::filterEquals)) {
                System.out.println("activity " + describe(started));
            }
        }
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder();
        if (intent.getAction() != null) {
            text.append(intent.getAction());
        }
        if (intent.getData() != null) {
            text.append(' ').append(intent.getData());
        }
        if (intent.getType() != null) {
            text.append(' ').append(intent.getType());
        }
        if (intent.getComponent() != null) {
            text.append(' ').append(intent.getComponent().getClassName());
        }
        return text.toString().trim();
    }

    private void report() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        StringBuilder notifications = new StringBuilder();
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            notifications.append("notification ").append(posted.getId()).append(": ")
                    .append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                    .append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (notification.actions != null) {
                for (Notification.Action action : notification.actions) {
                    notifications.append(" [").append(action.title).append(']');
                }
            }
            notifications.append('\n');
        }
        if (notifications.length() == 0) {
            notifications.append("notification none\n");
        }
        if (!notifications.toString().equals(lastNotifications)) {
            lastNotifications = notifications.toString();
            System.out.print(lastNotifications);
        }
        ShadowVpnServiceBuilder.Established tun = ShadowVpnServiceBuilder.lastEstablished();
        if (tun != null && tun != lastTun) {
            lastTun = tun;
            System.out.println("tun " + tun);
        }
        if (tileController != null) {
            Tile tile = tileController.get().getQsTile();
            String text = "tile " + stateName(tile.getState()) + " | " + tile.getLabel() + " | "
                    + tile.getSubtitle() + " | " + tile.getContentDescription();
            if (!text.equals(lastTile)) {
                lastTile = text;
                System.out.println(text);
            }
        }
    }

    private static String stateName(int state) {
        switch (state) {
            case Tile.STATE_ACTIVE:
                return "active";
            case Tile.STATE_INACTIVE:
                return "inactive";
            default:
                return "unavailable";
        }
    }

    static String json(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof byte[]) {
            return "\"<" + ((byte[]) value).length + " bytes>\"";
        }
        if (value instanceof Map) {
            StringBuilder text = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (text.length() > 1) {
                    text.append(',');
                }
                text.append(JSONObject.quote(String.valueOf(entry.getKey()))).append(':').append(json(entry.getValue()));
            }
            return text.append('}').toString();
        }
        if (value instanceof Collection) {
            List<String> items = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                items.add(json(item));
            }
            return "[" + String.join(",", items) + "]";
        }
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        return String.valueOf(value);
    }

    /** Turns the JSON text of a command into the plain Java values that Dart's codec gives. */
    private static Object parse(String text) throws Exception {
        return SharedHelpers.unwrapJsonValue(new JSONTokener(text).nextValue());
    }
}
