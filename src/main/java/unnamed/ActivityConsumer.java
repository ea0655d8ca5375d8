/*
 * Adapts a FragmentActivity to the AndroidX Consumer interface. Each accepted value goes to one of
 * two static FragmentActivity methods, chosen by the kind byte fixed at construction.
 */
package unnamed;

import android.content.Intent;
import android.content.res.Configuration;

import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentActivity;

public final class ActivityConsumer implements Consumer {
    public final byte kind;
    public final FragmentActivity activity;

    public ActivityConsumer(FragmentActivity fragmentActivity, byte kind) {
        this.kind = kind;
        this.activity = fragmentActivity;
    }

    @Override // androidx.core.util.Consumer
    public final void accept(Object obj) {
        // Kind 0 casts the value to Configuration and every other kind casts it to Intent, so a
        // value of the other type throws ClassCastException.
        switch (this.kind) {
            case 0:
                FragmentActivity.e(this.activity, (Configuration) obj);
                break;
            default:
                FragmentActivity.g(this.activity, (Intent) obj);
                break;
        }
    }
}
