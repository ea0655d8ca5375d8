/*
 * Provides a check that a string's UTF-8 size fits a byte limit, a one-element list helper, and a
 * status snapshot read from TunService's shared StateMachine under its monitor.
 */
package unnamed;

import com.eldelio.client.TunService;

import java.util.Collections;
import java.util.List;

public abstract class FlowUtilsKt {
    /**
     * Charges each char its UTF-8 size against maxBytes and stops at the first char that does not
     * fit; a negative limit gives false. Example: with maxBytes 4 and "aé€", 'a' leaves 3 and 'é'
     * leaves 1, so '€' (3 bytes) returns false.
     */
    public static final boolean fitsUtf8Limit(int maxBytes, String s) {
        if (maxBytes >= 0) {
            // A single char costs at most 3 bytes, and a surrogate pair costs 4 bytes for two
            // chars, so a length of at most maxBytes/3 always fits.
            if (s.length() <= maxBytes / 3) {
                return true;
            }
            for (int counter = 0; counter < s.length(); counter++) {
                char ch = s.charAt(counter);
                int length;
                if (ch <= '\u007f') {
                    length = 1;
                } else if (ch <= '\u07ff') {
                    length = 2;
                } else if (Character.isHighSurrogate(ch)) {
                    int nextIndex = counter + 1;
                    if (nextIndex < s.length() && Character.isLowSurrogate(s.charAt(nextIndex))) {
                        length = 4;
                        counter = nextIndex;
                    } else {
                        // A high surrogate with no low surrogate after it is counted as 3 bytes,
                        // like other chars outside the two-byte range.
                        length = 3;
                    }
                } else {
                    length = 3;
                }
                if (maxBytes < length) {
                    return false;
                }
                maxBytes -= length;
            }
            return true;
        }
        return false;
    }

    public static List singletonListOf(Object element) {
        return Collections.singletonList(element);
    }

    /**
     * The lock keeps phase, message and errorReason from one consistent moment. A pending restart
     * is reported as STARTING whatever state is stored.
     */
    public static TunServiceStatus currentTunStatus() {
        StateMachine state = TunService.state;
        TunServiceStatus tunServiceStatus;
        synchronized (state) {
            tunServiceStatus = new TunServiceStatus(state.restartRequested ? ConnectionState.STARTING : state.state, state.message, state.errorReason);
        }
        return tunServiceStatus;
    }
}
