/*
 * Bundles a target and up to three arguments into one Runnable whose run dispatches on kind. Kind
 * 0 calls the target service's fetchTerm with a WebView and two strings. Kind 1 reads the
 * anr_timestamps table, collects each timestamp whose comma-separated pending_sdks list names
 * sdkName, and counts down a latch when done. Kind 2 and any other kind forward the target and
 * arguments to static helpers. Arguments are cast in run, so a kind paired with the wrong argument
 * types fails with ClassCastException there.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.webkit.WebView;

import com.belrenor.service.WikipediaService;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public final class MultiTask implements Runnable {
    public final byte kind;
    public final Object target;
    public final Object argument1;
    public final Object argument2;
    public final Object argument3;

    public MultiTask(Object target, Object firstArg, Object secondArg, Object thirdArg, byte kind) {
        this.kind = kind;
        this.target = target;
        this.argument1 = firstArg;
        this.argument2 = secondArg;
        this.argument3 = thirdArg;
    }

    /**
     * Builds a kind 1 task. The set goes into argument1 and sdkName into argument2, which matches
     * the casts in run.
     */
    public MultiTask(AnrTimestampDbHelper helper, String sdkName, HashSet timestamps, CountDownLatch latch) {
        this.kind = 1;
        this.target = helper;
        this.argument2 = sdkName;
        this.argument1 = timestamps;
        this.argument3 = latch;
    }

    @Override
    public final void run() {
        byte kind = this.kind;
        Object argument3 = this.argument3;
        Object argument2 = this.argument2;
        Object argument1 = this.argument1;
        Object target = this.target;
        switch (kind) {
            case 0:
                ((WikipediaService) target).fetchTerm((WebView) argument1, (String) argument2, (String) argument3);
                break;
            case 1: {
                SQLiteOpenHelper helper = (AnrTimestampDbHelper) target;
                String sdkName = (String) argument2;
                Set timestamps = (HashSet) argument1;
                CountDownLatch latch = (CountDownLatch) argument3;
                // try-with-resources closes the cursor. Columns 0 and 1 are timestamp and
                // pending_sdks, in select-list order.
                try (Cursor cursor = helper.getReadableDatabase()
                        .rawQuery("SELECT timestamp,pending_sdks FROM anr_timestamps", null)) {
                    while (cursor.moveToNext()) {
                        long timestamp = cursor.getLong(0);
                        String pendingSdks = cursor.getString(1);
                        if (pendingSdks != null && !pendingSdks.isEmpty()) {
                            // Entries are trimmed before comparing, so "a, b" matches sdkName "b".
                            // Null or empty lists are skipped, the break stops at the first match,
                            // and the set drops repeated timestamps.
                            for (String pending : pendingSdks.split(",")) {
                                if (pending.trim().equals(sdkName)) {
                                    timestamps.add(timestamp);
                                    break;
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Any failure, including opening the database, is swallowed and logged only
                    // when debugFlag is set, so the set may be left partly filled.
                    if (CoreUtilsKt.debugFlag) {
                        Log.e("AnrTimestampDbHelper", "getTimestampsPendingFor failed", e);
                    }
                } finally {
                    // Counting down in finally releases any thread waiting on the latch whether
                    // the query succeeded or not.
                    latch.countDown();
                }
                break;
            }
            case 2:
                // Kind 2 and the default kind only cast and forward their arguments to static
                // methods.
                com.anythink.core.common.l.f.a.e.q((com.anythink.core.common.l.f.a.e) target,
                        (com.anythink.core.common.l.f.i) argument1, (com.anythink.core.common.l.f.i.b) argument2,
                        (com.anythink.core.common.l.f.a.e.f) argument3);
                break;
            default:
                com.anythink.core.common.w.t.d((com.anythink.core.common.h.t) target,
                        (com.anythink.core.common.w.m.a) argument1, (String) argument2, (EventQueue) argument3);
        }

    }
}
