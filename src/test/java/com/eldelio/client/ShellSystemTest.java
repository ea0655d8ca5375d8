/*
 * Tests the shell calls answered from Android itself rather than the runtime, using Robolectric
 * shadows for the package manager, notifications, power, activity manager and VPN consent.
 * openedSettings makes the openSystemSettings call and returns the action of the next intent
 * started on the application, consuming that intent. install registers a package with a label so
 * listInstalledApps has apps to list and sort. The icon test gives thirty apps large, poorly
 * compressing bitmaps to check that the answer keeps icons within a byte budget and leaves the
 * rest without one.
 */
package com.eldelio.client;

import static com.eldelio.client.ShellStatusTest.SHELL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import host.AppHost;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

/** The calls answered from Android: settings, version, background access, directories, web, apps. */
@RunWith(RobolectricTestRunner.class)
public class ShellSystemTest {
    private MainActivity activity;

    @Before
    public void openApp() {
        AppHost.resetStandIns();
        activity = AppHost.launch().get();
    }

    private DartExecutor.Reply call(String method, Map<String, ?> arguments) {
        return AppHost.call(activity, SHELL, method, arguments);
    }

    private String openedSettings(String destination) {
        assertEquals(DartExecutor.Reply.Kind.SUCCESS, call("openSystemSettings", Map.of("destination", destination)).getKind());
        // getNextStartedActivity removes the intent it returns, so each call sees only the screen
        // opened by this call.
        return shadowOf(activity.getApplication()).getNextStartedActivity().getAction();
    }

    private PackageInfo install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel is the label the package manager reports, which becomes the app's name
        // in the list.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(activity.getPackageManager()).installPackage(info);
        return info;
    }

    @Test
    public void openSystemSettingsOpensEachScreenOrTheAppDetails() {
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, openedSettings("application"));
        assertEquals(Settings.ACTION_VPN_SETTINGS, openedSettings("vpn"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, openedSettings("battery"));
        // With no notification channel yet, notifications opens the app-level notification screen.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, openedSettings("notifications"));
        activity.getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel("eldelio", "EldeLio", NotificationManager.IMPORTANCE_LOW));
        // Once a channel exists, the same destination opens the channel's notification screen
        // instead.
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, openedSettings("notifications"));
        // An unknown destination is rejected instead of falling back to app details.
        assertEquals("network", call("openSystemSettings", Map.of("destination", "display")).getErrorCode());
        // checkActivities makes starting an intent nothing resolves throw, so below only the app
        // details intent, given a resolver here, can open.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new android.content.pm.ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "Details";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(details, settingsApp);
        // The VPN settings intent no longer resolves, so the call falls back to app details and
        // still succeeds.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, openedSettings("vpn"));
    }

    @Test
    public void installedVersionIsTheVersionNameAndABlankOneIsAnError() {
        assertEquals("1.0.0", call("installedVersion", Collections.emptyMap()).getValue());
        // A version name of only whitespace counts as missing and fails with network.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = " ";
        assertEquals("network", call("installedVersion", Collections.emptyMap()).getErrorCode());
    }

    @Test
    public void backgroundAccessReportsWhatAndroidAllows() {
        // Defaults: no VPN consent, notifications on, battery optimization applied and background
        // use not restricted.
        assertEquals(Map.of("vpn_ready", false, "notifications_enabled", true, "battery_unrestricted", false,
                "background_restricted", false), call("backgroundAccess", Collections.emptyMap()).getValue());
        // Each of the four values is flipped through its own service: consent held, a channel with
        // importance none, battery optimization ignored, background restricted.
        ShadowVpnService.setPrepareResult(null);
        activity.getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel("eldelio", "EldeLio", NotificationManager.IMPORTANCE_NONE));
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        shadowOf(activity.getSystemService(ActivityManager.class)).setBackgroundRestricted(true);
        assertEquals(Map.of("vpn_ready", true, "notifications_enabled", false, "battery_unrestricted", true,
                "background_restricted", true), call("backgroundAccess", Collections.emptyMap()).getValue());
    }

    @Test
    public void clientEnvironmentNamesTheAppDirectories() {
        assertEquals(Map.of("data_directory", activity.getFilesDir().getAbsolutePath(),
                "runtime_cache_directory", activity.getCacheDir().getAbsolutePath()),
                call("clientEnvironment", Collections.emptyMap()).getValue());
    }

    @Test
    public void openExternalWebOpensOnlyAcceptedUrlsInABrowser() {
        // The scheme is accepted regardless of case and the opened URI has it in lower case.
        assertEquals(true, call("openExternalWeb", Map.of("url", "HTTPS://example.com/help")).getValue());
        Intent web = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.com/help", web.getDataString());
        assertTrue(web.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Plain http and a missing url are both refused, and neither starts an activity, as the
        // null check below shows.
        assertEquals("network", call("openExternalWeb", Map.of("url", "http://example.com/")).getErrorCode());
        assertEquals("network", call("openExternalWeb", Collections.emptyMap()).getErrorCode());
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void listInstalledAppsSortsEnabledOtherAppsByNameThenPackage() {
        install("org.b", "beta");
        install("org.a", "Alpha");
        install("org.y", "Same");
        install("org.x", "same");
        // A blank label makes the package name stand in as the name.
        install("com.z", " ");
        // A disabled app is left out of the list.
        install("org.off", "Off").applicationInfo.enabled = false;
        List<String> listed = new ArrayList<>();
        for (Object app : (List<?>) call("listInstalledApps", Collections.emptyMap()).getValue()) {
            listed.add(((Map<?, ?>) app).get("package_name") + "=" + ((Map<?, ?>) app).get("name"));
            byte[] icon = (byte[]) ((Map<?, ?>) app).get("icon");
            // Every listed icon is PNG data, checked by its first four signature bytes.
            assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(icon, 4));
        }
        // Names sort ignoring case, so Alpha precedes beta and the blank label listed as com.z
        // falls between beta and same; equal names fall back to package order, putting org.x
        // before org.y; the app's own package does not appear.
        assertEquals(List.of("org.a=Alpha", "org.b=beta", "com.z=com.z", "org.x=same", "org.y=Same"), listed);
    }

    @Test
    public void appIconsStayWithinTheCatalogBudget() {
        // Random pixels leave PNG compression little to remove, so every icon is large; the fixed
        // seed gives the same sizes on every run.
        Bitmap noise = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        for (int x = 0; x < 192; x++) {
            for (int y = 0; y < 192; y++) {
                noise.setPixel(x, y, random.nextInt());
            }
        }
        // Thirty apps whose two-digit numbers make their names sort in numeric order, App 10 first
        // and App 39 last.
        for (int i = 10; i < 40; i++) {
            install("org.app" + i, "App " + i);
            shadowOf(activity.getPackageManager()).setApplicationIcon("org.app" + i, new BitmapDrawable(activity.getResources(), noise));
        }
        long total = 0;
        List<?> apps = (List<?>) call("listInstalledApps", Collections.emptyMap()).getValue();
        for (Object app : apps) {
            byte[] icon = (byte[]) ((Map<?, ?>) app).get("icon");
            total += icon == null ? 0 : icon.length;
        }
        // The icon bytes total more than 2 MiB but at most 3 MiB, and the last app in sort order
        // has no icon, so icons beyond the budget are left out rather than the list cut short.
        assertTrue(total > 2 * 1024 * 1024 && total <= 3 * 1024 * 1024);
        assertNull(((Map<?, ?>) apps.get(apps.size() - 1)).get("icon"));
    }
}
