/*
 * Wraps one compiled regex picked by which constructor runs; toString gives back the pattern
 * source.
 */
package unnamed;

import java.io.Serializable;
import java.util.regex.Pattern;

public final class PatternHolder implements Serializable {
    public final Pattern pattern;

    public PatternHolder(int i) {
        this.pattern = Pattern.compile(
                "^https?://([^/?#]*)",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    public PatternHolder() {
        // Finds each % not followed by two hex digits.
        this.pattern = Pattern.compile("%(?![0-9a-fA-F]{2})");
    }

    public String toString() {
        return this.pattern.toString();
    }
}
