/*
 * Consumer that passes a String to one of two IntentSanitizer methods, chosen by kind: 0 picks a,
 * and any other value picks b.
 */
package unnamed;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Consumer;

public final class IntentSanitizerConsumer implements Consumer {
    public final byte kind;

    public IntentSanitizerConsumer(byte kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object obj) {
        // A non-String argument fails here with ClassCastException before either method runs.
        String value = (String) obj;
        switch (this.kind) {
            case 0:
                IntentSanitizer.a(value);
                return;
            default:
                IntentSanitizer.b(value);
                return;
        }
    }
}
