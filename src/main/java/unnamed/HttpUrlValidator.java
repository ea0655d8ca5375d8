/*
 * Checks a URL string in stages: raw-character checks, a match against URL_PATTERN, parsing the
 * matched text as a java.net.URI, authority and port checks, a scan of the pre-query prefix and
 * the fragment with INVALID_PATH_PATTERN, and finally scheme rules. https passes outright. http
 * passes only when httpsOnly is false and the host is localhost, an IPv6 loopback literal, or a
 * four-part decimal address whose first part is 127. No instance state is involved, and both
 * patterns are shared static holders.
 */
package unnamed;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.regex.Matcher;

public abstract class HttpUrlValidator {
    public static final PatternHolder URL_PATTERN = new PatternHolder(0);
    public static final PatternHolder INVALID_PATH_PATTERN = new PatternHolder();

    /**
     * Accepts https URLs; plain http is accepted only for loopback hosts and only when
     * {@code httpsOnly} is false.
     */
    public static final boolean isValidUrl(String url, boolean httpsOnly) {
        // Rejects empty input, more than 4096 code points, and any string that StringUtils.trim
        // would change.
        if (url.length() == 0 || url.codePointCount(0, url.length()) > 4096 || !url.equals(StringUtils.trim(url).toString())) {
            return false;
        }
        for (int i = 0; i < url.length(); ++i) {
            char c = url.charAt(i);
            // Rejects ASCII control characters below 32, backslash (92) and DEL (127) anywhere in
            // the string.
            if (c < 32 || c == 92 || c == 127) {
                return false;
            }
        }

        Matcher matcher = URL_PATTERN.pattern.matcher(url);
        Matcher match;
        // find(0) searches from the start and may match only part of the input, and match stays
        // null when nothing is found.
        if (!matcher.find(0)) {
            match = null;
        } else {
            match = matcher;
        }
        if (match == null) {
            return false;
        }

        Object parsed;
        try {
            // Only the matched text is parsed. Any exception from the URI constructor is caught as
            // a FailureResult and mapped to null below, so a parse failure returns false instead
            // of propagating.
            parsed = new URI(Objects.requireNonNull(match.group()));
        } catch (Throwable e) {
            parsed = new FailureResult(e);
        }
        URI uri = (URI) (parsed instanceof FailureResult ? null : parsed);
        // Opaque URIs such as mailto:x and any user-info part such as user@host are rejected.
        if (uri == null || uri.isOpaque() || uri.getRawUserInfo() != null) {
            return false;
        }

        String host = uri.getHost();
        if (host == null || host.length() == 0) {
            return false;
        }
        // getPort is -1 when no port is written, and an explicit port must lie in 1..65535, so
        // host:0 fails.
        if (uri.getPort() != -1) {
            int port = uri.getPort();
            if (1 > port || port >= 65536) {
                return false;
            }
        }

        String rawAuthority = uri.getRawAuthority();
        if (rawAuthority.endsWith(":")) {
            return false;
        }

        // Splits the original string by hand. The fragment is what follows the first '#', and path
        // is everything before the first '?' in the rest, so it still includes scheme and
        // authority.
        int fragmentStart = StringUtils.indexOfChar(url, '#');
        String withoutFragment = fragmentStart < 0 ? url : url.substring(0, fragmentStart);
        int queryStart = StringUtils.indexOfChar(withoutFragment, '?');
        String path = queryStart >= 0 ? withoutFragment.substring(0, queryStart) : withoutFragment;
        if (INVALID_PATH_PATTERN.pattern.matcher(path).find()) {
            return false;
        }
        // The fragment is scanned with the same pattern as the path, without its leading '#'.
        if (fragmentStart >= 0) {
            String fragment = url.substring(fragmentStart + 1);
            if (INVALID_PATH_PATTERN.pattern.matcher(fragment).find()) {
                return false;
            }
        }

        String scheme = uri.getScheme();
        String lowerScheme;
        if (scheme != null) {
            // Locale.ROOT keeps the lowercase mapping independent of the device locale, so the
            // comparison with "https" and "http" is case-insensitive.
            lowerScheme = scheme.toLowerCase(Locale.ROOT);
        } else {
            lowerScheme = null;
        }

        if (Objects.equals(lowerScheme, "https")) {
            return true;
        }
        if (!Objects.equals(lowerScheme, "http") || httpsOnly) {
            return false;
        }

        // getHost returns IPv6 literals with brackets, so the loopback forms are compared
        // bracketed.
        String lowerHost = uri.getHost().toLowerCase(Locale.ROOT);
        if (lowerHost.equals("localhost") || lowerHost.equals("[::1]") || lowerHost.equals("[0:0:0:0:0:0:0:1]")) {
            return true;
        }

        String delimiter = String.valueOf('.');
        int dot = StringUtils.indexOf(lowerHost, delimiter, 0, false);
        List<String> parts;
        if (dot != -1) {
            ArrayList<String> list = new ArrayList<>(10);
            parts = list;
            int start = 0;
            do {
                list.add(lowerHost.subSequence(start, dot).toString());
                start = delimiter.length() + dot;
                dot = StringUtils.indexOf(lowerHost, delimiter, start, false);
            } while (dot != -1);
            // Adds the label after the last dot, which is empty when the host ends with '.', and
            // that empty label is rejected in the loop below.
            list.add(lowerHost.subSequence(start, lowerHost.length()).toString());
        } else {
            parts = FlowUtilsKt.singletonListOf(lowerHost.toString());
        }

        // Only IPv4 loopback addresses (127.x.x.x) are accepted over plain http
        if (parts.size() != 4) {
            return false;
        }
        if (parts.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        if (!Objects.equals(parts.get(0), "127")) {
            return false;
        }

        for (String part : parts) {
            if (part.length() == 0) {
                return false;
            }
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                if ('0' > c || c >= ':') {
                    return false;
                }
            }
            if (part.length() != 1) {
                if (part.length() == 0) {
                    throw new NoSuchElementException("Char sequence is empty.");
                }
                if (part.charAt(0) == '0') {
                    return false;
                }
            }

            CoreUtilsKt.checkRadix(10);
            // Parses the part as a decimal int, accumulating negatively to detect overflow
            Integer value = null;
            int partLength = part.length();
            parse:
            if (partLength != 0) {
                char first = part.charAt(0);
                // limit is the most negative value allowed. The number is accumulated as a
                // negative, so the full range up to Integer.MAX_VALUE fits without overflow.
                int limit = -2147483647;
                int index;
                boolean negative;
                if (first < '0') {
                    if (partLength == 1) {
                        break parse;
                    }
                    if (first == '+') {
                        negative = false;
                        index = 1;
                    } else if (first == '-') {
                        limit = Integer.MIN_VALUE;
                        negative = true;
                        index = 1;
                    } else {
                        break parse;
                    }
                } else {
                    index = 0;
                    negative = false;
                }
                int result = 0;
                // multiplyLimit starts at a fixed bound and is tightened once to limit / 10 the
                // first time result drops below it, after which crossing it again ends the parse.
                int multiplyLimit = -59652323;
                while (index < partLength) {
                    int digit = Character.digit((int) part.charAt(index), 10);
                    if (digit < 0) {
                        break parse;
                    }
                    if (result < multiplyLimit) {
                        if (multiplyLimit != -59652323) {
                            break parse;
                        }
                        multiplyLimit = limit / 10;
                        if (result < multiplyLimit) {
                            break parse;
                        }
                    }
                    int multiplied = result * 10;
                    // Stops when subtracting the digit would pass limit. In that case value stays
                    // null.
                    if (multiplied < limit + digit) {
                        break parse;
                    }
                    result = multiplied - digit;
                    index++;
                }
                // result is negative, so it is negated for a non-negative number. Example: "127"
                // builds -1, -12, -127 and yields 127.
                value = negative ? result : -result;
            }

            int octet = value != null ? value : -1;
            if (octet < 0 || octet >= 256) {
                return false;
            }
        }
        return true;
    }
}
