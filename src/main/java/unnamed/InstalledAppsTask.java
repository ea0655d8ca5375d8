/*
 * One Function0 class for two unrelated activity queries, chosen by kind. Kind 1 reads the
 * installed applications and hands them, with small accessor functions and two AppInfoMapper
 * instances, to queryAppCatalog, which does the filtering, ordering and icon work.
 */
package unnamed;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.eldelio.client.MainActivity;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Kind 0 tells the update manager whether the activity is in the foreground. Kind 1 lists the
 * installed apps for listInstalledApps: enabled apps other than this one, one entry per package,
 * sorted by name then package, with icons within the catalog's budget.
 */
public final class InstalledAppsTask implements Function0 {
    public final MainActivity activity;
    public final byte kind;

    public InstalledAppsTask(MainActivity activity, byte kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        if (this.kind == 0) {
            // Reads the activity's foreground flag at the moment of the call and boxes it.
            return Boolean.valueOf(this.activity.foreground);
        }
        PackageManager packageManager = this.activity.getPackageManager();
        // These accessors let queryAppCatalog read the package name and the enabled flag through
        // plain functions.
        Function1 packageName = new Function1() {
            @Override
            public Object invoke(Object info) {
                return ((ApplicationInfo) info).packageName;
            }
        };
        Function1 enabled = new Function1() {
            @Override
            public Object invoke(Object info) {
                return Boolean.valueOf(((ApplicationInfo) info).enabled);
            }
        };
        // The app's own package name is passed so the catalog can leave it out. Flag 0 asks the
        // package manager for no extra metadata.
        return CoreUtilsKt.queryAppCatalog(this.activity.getPackageName(),
                CollectionsKt.asSequence(packageManager.getInstalledApplications(0)),
                packageName, enabled, new AppInfoMapper(packageManager, (byte) 1), new AppInfoMapper(packageManager, (byte) 0));
    }
}
