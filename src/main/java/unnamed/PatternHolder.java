package unnamed;

import java.io.Serializable;
import java.util.regex.Pattern;

public final class PatternHolder implements Serializable {
    public final Pattern pattern;

    public PatternHolder(int i) {
        Pattern compile = Pattern.compile(
                "^https?://([^/?#]*)",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        this.pattern = compile;
    }

    public PatternHolder() {
        // Matches a '%' not followed by two hex digits, as in "%zz" or a trailing "%".
        Pattern compile = Pattern.compile("%(?![0-9a-fA-F]{2})");
        this.pattern = compile;
    }

    public String toString() {
        String pattern = this.pattern.toString();
        return pattern;
    }
}
