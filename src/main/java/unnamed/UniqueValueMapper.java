/*
 * Maps an object to an AppCatalogEntry or to null. After a cancellation check it drops objects the
 * filter rejects, objects whose extracted key is blank or equals excludedValue, and objects whose
 * key was already seen. The seen set is shared across calls, so the first object per key wins. The
 * entry's name is the trimmed fallback label, or the key when that label is empty.
 */
package unnamed;

import java.util.HashSet;

import kotlin.jvm.functions.Function1;

public final class UniqueValueMapper implements Function1 {
    public final Function1 keyExtractor;
    public final Function1 filter;
    public final String excludedValue;
    public final HashSet seen;
    public final Function1 fallbackProvider;

    public UniqueValueMapper(Function1 keyExtractor, Function1 filter, String excludedValue, HashSet seen, Function1 fallbackProvider) {
        this.keyExtractor = keyExtractor;
        this.filter = filter;
        this.excludedValue = excludedValue;
        this.seen = seen;
        this.fallbackProvider = fallbackProvider;
    }

    @Override
    public final Object invoke(Object obj) {
        CoreUtilsKt.checkCancelled();
        // The key is extracted before the filter runs, so keyExtractor is called even for objects
        // that are filtered out.
        String key = (String) this.keyExtractor.invoke(obj);
        if (!(Boolean) this.filter.invoke(obj)) {
            return null;
        } else if (!StringUtils.isBlank(key) && !key.equals(this.excludedValue)) {
            // HashSet.add returns false for a key added earlier, so duplicates map to null.
            if (!this.seen.add(key)) {
                return null;
            } else {
                String label = StringUtils.trim((String) this.fallbackProvider.invoke(obj)).toString();
                // A label that trims to empty, such as "  ", falls back to the key.
                String name = label.length() == 0 ? key : label;
                return new AppCatalogEntry(obj, key, name);
            }
        } else {
            return null;
        }
    }
}
