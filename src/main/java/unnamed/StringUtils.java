/*
 * Helpers that accept any CharSequence and take a quicker String method where one applies.
 * Whitespace here means Character.isWhitespace or Character.isSpaceChar, so trim and isBlank also
 * treat no-break spaces as blank. indexOf finds a substring with optional case folding, and
 * indexOfChar finds the first position of one character.
 */
package unnamed;

import kotlin.ranges.IntRange;

public abstract class StringUtils {

    /**
     * Skips leading whitespace, then scans backward from the end. For example, "  ab " stops with
     * startIndex 2 and endIndex 3 and returns "ab". Input that is all whitespace leaves startIndex
     * past endIndex and returns an empty subsequence.
     */
    public static CharSequence trim(CharSequence $this$trim) {
        // getClass() serves as a null check: a null argument throws NullPointerException.
        $this$trim.getClass();
        int endIndex = $this$trim.length() - 1;
        int startIndex = 0;
        boolean startFound = false;
        while (startIndex <= endIndex) {
            char it = $this$trim.charAt(startFound ? endIndex : startIndex);
            boolean match = Character.isWhitespace(it) || Character.isSpaceChar(it);
            if (startFound) {
                if (!match) {
                    break;
                }
                endIndex--;
            } else if (match) {
                startIndex++;
            } else {
                startFound = true;
            }
        }
        return $this$trim.subSequence(startIndex, endIndex + 1);
    }

    /**
     * A case-sensitive search on a String goes straight to String.indexOf. Otherwise each start
     * position from fromIndex (a negative value is raised to 0) through the sequence length is
     * tried in turn. For example, "abc" searched for "C" with ignoreCase from 0 matches at 2.
     */
    public static final int indexOf(CharSequence charSequence, String string, int fromIndex, boolean ignoreCase) {
        charSequence.getClass();
        string.getClass();
        if (!ignoreCase && (charSequence instanceof String)) {
            return ((String) charSequence).indexOf(string, fromIndex);
        }
        int startIndex = fromIndex;
        if (startIndex < 0) {
            startIndex = 0;
        }
        int endIndex = charSequence.length();
        if (endIndex > charSequence.length()) {
            endIndex = charSequence.length();
        }
        IntRange indices = new IntRange(startIndex, endIndex);
        int end = indices.getLast();
        if (charSequence instanceof String) {
            int position = startIndex;
            // A fromIndex beyond the length skips the loop, and the method returns -1.
            if (position <= end) {
                while (true) {
                    boolean matches;
                    if (!ignoreCase) {
                        matches = string.regionMatches(0, (String) charSequence, position, string.length());
                    } else {
                        // regionMatches returns false where the pattern would run past the end, so
                        // positions near the end simply fail to match.
                        matches = string.regionMatches(ignoreCase, 0, (String) charSequence, position, string.length());
                    }
                    if (matches) {
                        return position;
                    }
                    if (position == end) {
                        return -1;
                    }
                    position++;
                }
            }
        } else {
            int position = startIndex;
            if (position <= end) {
                while (true) {
                    int patternLength = string.length();
                    matching: {
                        // A position too close to the end to hold the whole pattern is skipped
                        // without reading any characters.
                        if (position >= 0 && string.length() - patternLength >= 0 && position <= charSequence.length() - patternLength) {
                            for (int index = 0; index < patternLength; index++) {
                                char c1 = string.charAt(index);
                                char c2 = charSequence.charAt(position + index);
                                if (c1 != c2) {
                                    if (!ignoreCase) {
                                        break matching;
                                    }
                                    // When upper-casing alone leaves two characters different, the
                                    // lower-cased forms of the upper-cased characters are compared
                                    // as well.
                                    char upper1 = Character.toUpperCase(c1);
                                    char upper2 = Character.toUpperCase(c2);
                                    if (upper1 != upper2
                                            && Character.toLowerCase(upper1) != Character.toLowerCase(upper2)) {
                                        break matching;
                                    }
                                }
                            }
                            // Reached once every pattern character has matched. An empty pattern
                            // matches at the first position tried.
                            return position;
                        }
                    }
                    if (position == end) {
                        return -1;
                    }
                    position++;
                }
            }
        }
        return -1;
    }

    /**
     * Input that is not a String is scanned one char at a time from index 0. The result is -1 when
     * the character is absent, including on an empty sequence.
     */
    public static int indexOfChar(CharSequence charSequence, char c) {
        char[] cArr = new char[1];
        cArr[0] = c;
        char[] cArr2 = cArr;
        if (!(charSequence instanceof String)) {
            for (int index = 0; index <= charSequence.length() - 1; index++) {
                if (cArr2[0] == charSequence.charAt(index)) {
                    return index;
                }
            }
            return -1;
        }
        return ((String) charSequence).indexOf(c, 0);
    }

    /**
     * Returns true for empty input and for input made only of whitespace or space characters, and
     * returns false at the first other char.
     */
    public static boolean isBlank(CharSequence $this$isBlank) {
        $this$isBlank.getClass();
        for (int index = 0; index < $this$isBlank.length(); index++) {
            char current = $this$isBlank.charAt(index);
            if (!Character.isWhitespace(current) && !Character.isSpaceChar(current)) {
                return false;
            }
        }
        return true;
    }
}
