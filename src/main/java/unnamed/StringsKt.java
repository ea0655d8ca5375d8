/*
 * Provides string helpers for substring search, blank checks, text after a delimiter, and
 * trimming. containsStar and substringAfter both search through indexOfString. For a
 * case-sensitive search on a String, indexOfString uses String.indexOf; otherwise it tries each
 * start position in a range. isBlank and trim both count a char as blank when
 * Character.isWhitespace or isSpaceChar holds.
 */
package unnamed;

public abstract class StringsKt extends StringsKtBase {
    public static boolean containsStar(String str) {
        return indexOfString(str, "*", 0, false) >= 0;
    }

    /**
     * Returns the first index at or after startIndex where other occurs, or -1. A negative
     * startIndex counts as 0, and an empty other matches at startIndex when that index lies within
     * the text.
     */
    public static final int indexOfString(CharSequence charSequence, String other, int startIndex, boolean ignoreCase) {
        if (!ignoreCase && (charSequence instanceof String)) {
            return ((String) charSequence).indexOf(other, startIndex);
        }
        int length = charSequence.length();
        if (startIndex < 0) {
            startIndex = 0;
        }
        int currentLength = charSequence.length();
        // The range ends at the text length, not at length minus other's length, so positions near
        // the end are tried and then fail the bounds checks.
        IntRange intRange = new IntRange(startIndex, length > currentLength ? currentLength : length, 1);
        if (charSequence instanceof String) {
            int index = startIndex;
            int last = intRange.last;
            if (index <= last) {
                while (true) {
                    String text = (String) charSequence;
                    int otherLength = other.length();
                    if (ignoreCase) {
                        if (other.regionMatches(ignoreCase, 0, text, index, otherLength)) {
                            return index;
                        }
                    } else if (other.regionMatches(0, text, index, otherLength)) {
                        return index;
                    }
                    if (index == last) {
                        break;
                    }
                    index++;
                }
            }
        } else {
            int index = startIndex;
            int last = intRange.last;
            if (index <= last) {
                while (true) {
                    int otherLength = other.length();
                    if (index >= 0 && other.length() - otherLength >= 0 && index <= charSequence.length() - otherLength) {
                        int offset = 0;
                        while (true) {
                            if (offset >= otherLength) {
                                return index;
                            }
                            char expected = other.charAt(offset);
                            char actual = charSequence.charAt(index + offset);
                            if (expected != actual) {
                                if (!ignoreCase) {
                                    break;
                                }
                                // A case-insensitive match accepts a pair of chars that are equal
                                // after uppercasing, or equal after uppercasing and then
                                // lowercasing. Example: 'A' and 'a' match at the first test.
                                char upperExpected = Character.toUpperCase(expected);
                                char upperActual = Character.toUpperCase(actual);
                                if (upperExpected != upperActual
                                        && Character.toLowerCase(upperExpected) != Character.toLowerCase(upperActual)) {
                                    break;
                                }
                            }
                            offset++;
                        }
                    }
                    if (index == last) {
                        break;
                    }
                    index++;
                }
            }
        }
        return -1;
    }

    public static boolean isBlank(CharSequence charSequence) {
        for (int i = 0; i < charSequence.length(); i++) {
            char charAt = charSequence.charAt(i);
            // Returns false at the first char that is neither whitespace nor a space char, so an
            // empty sequence counts as blank.
            if (!Character.isWhitespace(charAt) && !Character.isSpaceChar(charAt)) {
                return false;
            }
        }
        return true;
    }

    public static String substringAfter(String str, String delimiter) {
        int index = indexOfString(str, delimiter, 0, false);
        if (index == -1) {
            // When the delimiter is absent, the whole string is returned. Example: ("key=val",
            // "=") finds index 3 and returns "val".
            return str;
        }
        return str.substring(delimiter.length() + index, str.length());
    }

    public static CharSequence trim(String str) {
        int end = str.length() - 1;
        int start = 0;
        boolean startFound = false;
        // start first moves forward past leading blanks; once a non-blank char is found, end moves
        // back instead, and the first non-blank char from the right ends the scan.
        while (start <= end) {
            char charAt = str.charAt(!startFound ? start : end);
            if (Character.isWhitespace(charAt) || Character.isSpaceChar(charAt)) {
                if (!startFound) {
                    start++;
                } else {
                    end--;
                }
            } else if (!startFound) {
                startFound = true;
            } else {
                return str.subSequence(start, end + 1);
            }
        }
        // Reached only for an empty or all-blank string, where start ends one past end and the
        // result is empty. Example: "  a " gives start 2 and end 2 and returns "a" above.
        return str.subSequence(start, end + 1);
    }
}
