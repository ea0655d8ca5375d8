/*
 * Maps each catalog entry to a small map for Dart. Icon sizes are charged against an IntRef, so
 * the budget covers every entry mapped with the same ref.
 */
package unnamed;

import java.util.LinkedHashMap;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * Turns one catalog entry into the map sent to Dart: "package_name", "name" and "icon" (PNG bytes,
 * or null). Icons share one byte budget: an icon that no longer fits in what is left is sent as
 * null, so the whole catalog stays within it.
 */
public final class CatalogEntryMapper implements Function1 {
    public final Ref.IntRef remainingIconBytes;
    public final Function1 iconProvider;

    public CatalogEntryMapper(Ref.IntRef remainingIconBytes, Function1 iconProvider) {
        this.remainingIconBytes = remainingIconBytes;
        this.iconProvider = iconProvider;
    }

    @Override
    public final Object invoke(Object obj) {
        // Checked before each entry, so a cancelled listing stops between entries instead of
        // building every icon first.
        CoreUtilsKt.checkCancelled();
        AppCatalogEntry entry = (AppCatalogEntry) obj;
        byte[] icon = (byte[]) this.iconProvider.invoke(entry.candidate);
        if (icon != null) {
            // Example: with 1000 bytes left, a 600-byte icon is kept and leaves 400. A 500-byte
            // icon after it is dropped, and the 400 bytes stay for smaller icons later.
            if (icon.length <= this.remainingIconBytes.element) {
                this.remainingIconBytes.element -= icon.length;
            } else {
                icon = null;
            }
        }
        // Insertion order keeps the keys in the order they are put below.
        LinkedHashMap app = new LinkedHashMap(4);
        app.put("package_name", entry.packageName);
        app.put("name", entry.name);
        app.put("icon", icon);
        return app;
    }
}
