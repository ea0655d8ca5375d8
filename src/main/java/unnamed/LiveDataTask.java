/*
 * Runnable that calls one of two static ComputableLiveData methods on the stored instance: kind 0
 * calls a, and any other kind calls b.
 */
package unnamed;

import androidx.lifecycle.ComputableLiveData;

public final class LiveDataTask implements Runnable {
    public final byte kind;
    public final ComputableLiveData liveData;

    public LiveDataTask(ComputableLiveData computableLiveData, byte kind) {
        this.kind = kind;
        this.liveData = computableLiveData;
    }

    @Override
    public final void run() {
        ComputableLiveData computableLiveData = this.liveData;
        switch (this.kind) {
            case 0:
                ComputableLiveData.a(computableLiveData);
                return;
            default:
                ComputableLiveData.b(computableLiveData);
                return;
        }
    }
}
