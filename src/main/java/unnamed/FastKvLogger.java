/*
 * Sends log calls to android.util.Log under the tag FastKV. The Exception overload of a logs a
 * warning, b logs an error, and the String overload discards its input.
 */
package unnamed;

import android.util.Log;

import com.anythink.core.common.r.a.a.c;

public final class FastKvLogger implements c {
    private static final String TAG = "FastKV";

    @Override
    public final void a(String msg, Exception ex) {
        Log.w(TAG, msg, ex);
    }

    @Override
    public final void a(String msg, String detail) {
    }

    @Override
    public final void b(String msg, Exception ex) {
        Log.e(TAG, msg, ex);
    }
}
