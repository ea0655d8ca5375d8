/*
 * Value object pairing the Uri of a downloaded package with a flag saying whether it matches the
 * expected version. equals and hashCode compare both fields.
 */
package unnamed;

import android.net.Uri;

public final class DownloadedPackage {
    public final Uri uri;
    public final boolean matchesVersion;

    public DownloadedPackage(boolean matchesVersion, Uri uri) {
        this.uri = uri;
        this.matchesVersion = matchesVersion;
    }

    public final boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof DownloadedPackage)) return false;
            DownloadedPackage that = (DownloadedPackage) other;
            return this.uri.equals(that.uri) && this.matchesVersion == that.matchesVersion;
        }
        return true;
    }

    public final int hashCode() {
        // uri must not be null, because equals and hashCode use it without a null check.
        return Boolean.hashCode(this.matchesVersion) + (this.uri.hashCode() * 31);
    }

    public final String toString() {
        return "DownloadedPackage(uri=" + this.uri + ", matchesVersion=" + this.matchesVersion + ")";
    }
}
