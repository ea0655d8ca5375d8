/*
 * Holds an app's package name and display name with an optional candidate object, plus lowercase
 * copies of both made once at construction. Callers can use these copies for case-insensitive
 * matching without lowering the strings on every comparison. equals, hashCode and toString use
 * only candidate, packageName and name.
 */
package unnamed;

import java.util.Locale;
import java.util.Objects;

public final class AppCatalogEntry {
    public final Object candidate;
    public final String lowerName;
    public final String lowerPackageName;
    public final String name;
    public final String packageName;

    public AppCatalogEntry(Object candidate, String packageName, String name) {
        if (packageName == null) {
            throw new NullPointerException("packageName");
        }
        if (name == null) {
            throw new NullPointerException("name");
        }
        this.candidate = candidate;
        this.packageName = packageName;
        this.name = name;
        // Locale.ROOT makes the lowering independent of the device locale; under a Turkish default
        // locale, "I" would otherwise become a dotless i.
        Locale locale = Locale.ROOT;
        String lowerName = name.toLowerCase(locale);
        if (lowerName == null) {
            throw new NullPointerException("lowerName");
        }
        this.lowerName = lowerName;
        String lowerPackageName = packageName.toLowerCase(locale);
        if (lowerPackageName == null) {
            throw new NullPointerException("lowerPackageName");
        }
        this.lowerPackageName = lowerPackageName;
    }

    /**
     * The lowercase fields are skipped because they follow from name and packageName;
     * Objects.equals lets two entries with null candidates be equal.
     */
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AppCatalogEntry)) {
            return false;
        }
        AppCatalogEntry otherEntry = (AppCatalogEntry) other;
        if (!Objects.equals(this.candidate, otherEntry.candidate)) {
            return false;
        }
        if (!Objects.equals(this.packageName, otherEntry.packageName)) {
            return false;
        }
        if (!Objects.equals(this.name, otherEntry.name)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        Object obj = this.candidate;
        int iHashCode = obj == null ? 0 : obj.hashCode();
        // A null candidate contributes 0, giving (0*31 + packageHash)*31 + nameHash.
        return (((iHashCode * 31) + this.packageName.hashCode()) * 31) + this.name.hashCode();
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("AppCatalogEntry(candidate=");
        sb.append(this.candidate);
        sb.append(", packageName=");
        sb.append(this.packageName);
        sb.append(", name=");
        return CommonUtils.appendTwoStrings(sb, this.name, ")");
    }
}
