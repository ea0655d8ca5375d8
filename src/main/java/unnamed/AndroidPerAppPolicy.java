/*
 * Pairs a PerAppMode with a list of packages as a value object. Two policies are equal when their
 * modes are the same reference and their lists are equal element by element, in order.
 */
package unnamed;

import java.util.List;

public final class AndroidPerAppPolicy {
    public final PerAppMode mode;
    public final List packages;

    public AndroidPerAppPolicy(PerAppMode mode, List packages) {
        this.mode = mode;
        this.packages = packages;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof AndroidPerAppPolicy) {
            AndroidPerAppPolicy androidPerAppPolicy = (AndroidPerAppPolicy) obj;
            if (this.mode == androidPerAppPolicy.mode && this.packages.equals(androidPerAppPolicy.packages)) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        // Both this and equals call methods on packages, so it must be non-null. Example: a mode
        // hash of 5 and a list hash of 7 give 7 + 5*31 = 162.
        return this.packages.hashCode() + (this.mode.hashCode() * 31);
    }

    public final String toString() {
        return "AndroidPerAppPolicy(mode=" + this.mode + ", packages=" + this.packages + ")";
    }
}
