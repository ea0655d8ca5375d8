/*
 * Runs a single SQLite operation on the anr_timestamps table as a Runnable, chosen by kind. The
 * constructor taking a HashMap builds an insert task (kind 1). It writes one row with timestamp,
 * pending_sdks, source and up to three mapped info columns. The constructor taking a result array
 * and a CountDownLatch builds a lookup task (kind 0). It reads one column for a timestamp, hands
 * the answer back through result[0], and counts the latch down whatever happens. Errors in either
 * path are caught and are logged only when the debug flag is set.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

public final class AnrTimestampDbTask implements Runnable {
    /**
     * Kind 0 selects the lookup in run, and every other value selects the insert. Only the
     * constructors set it.
     */
    public final byte kind;
    public final AnrTimestampDbHelper helper;
    public final long timestamp;
    public final String text;
    /**
     * argument and extra hold different types per kind. A lookup stores the result array and the
     * latch, and an insert stores the source string and the info map; run casts them to match.
     */
    public final Serializable argument;
    public final Object extra;

    public AnrTimestampDbTask(AnrTimestampDbHelper helper, long timestamp, String pendingSdks, String source, HashMap infos) {
        kind = 1;
        this.helper = helper;
        this.timestamp = timestamp;
        this.text = pendingSdks;
        this.argument = source;
        this.extra = infos;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    String[] result = (String[]) argument;
                    CountDownLatch latch = (CountDownLatch) extra;
                    // Only the first matching row is read. On a miss, result[0] keeps whatever the
                    // caller put there.
                    try (Cursor cursor = helper.getReadableDatabase()
                            .rawQuery("SELECT " + text + " FROM anr_timestamps WHERE timestamp=?",
                            new String[]{String.valueOf(timestamp)})) {
                        if (cursor.moveToFirst()) {
                            result[0] = cursor.getString(0);
                        }
                    } catch (Throwable e) {
                        if (CoreUtilsKt.debugFlag) {
                            Log.e("AnrTimestampDbHelper", "getInfo failed", e);
                        }
                    } finally {
                        // Runs on a hit, a miss and a failure alike, so a thread awaiting the
                        // latch is released in every case.
                        latch.countDown();
                    }
                    return;
                }
            default:
                {
                    String source = (String) argument;
                    HashMap<?, ?> infos = (HashMap<?, ?>) extra;
                    try {
                        SQLiteDatabase database = helper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("timestamp", Long.valueOf(timestamp));
                        values.put("pending_sdks", text);
                        values.put("source", source);
                        if (infos != null) {
                            for (Map.Entry<?, ?> entry : infos.entrySet()) {
                                // A key that is not a String throws ClassCastException here. The
                                // outer catch then drops the whole insert.
                                String key = (String) entry.getKey();
                                // numeric keys select the info column they are stored in
                                String column;
                                if (key != null) {
                                    try {
                                        // Keys are trimmed before parsing, so " 1" maps to index
                                        // 1. Keys "0", "1" and "2" fill the three info columns.
                                        // "3", "x" or a null key yield no column, and the entry is
                                        // skipped.
                                        int index = Integer.parseInt(key.trim());
                                        if (index == 0) {
                                            column = "info_mcsdk";
                                        } else if (index == 1) {
                                            column = "info_topon";
                                        } else if (index == 2) {
                                            column = "info_other";
                                        } else {
                                            column = null;
                                        }
                                    } catch (NumberFormatException e) {
                                        column = null;
                                    }
                                } else {
                                    column = null;
                                }
                                // A null value leaves that column unset in the row.
                                if (column != null && entry.getValue() != null) {
                                    values.put(column, (String) entry.getValue());
                                }
                            }
                        }
                        // Each task writes exactly one row; the map entries only add columns to
                        // it.
                        database.insert("anr_timestamps", null, values);
                        if (CoreUtilsKt.debugFlag) {
                            Objects.toString(infos != null ? infos.keySet() : "null");
                        }
                    } catch (Throwable e) {
                        if (CoreUtilsKt.debugFlag) {
                            Log.e("AnrTimestampDbHelper", "insertTimestamp failed", e);
                        }
                    }
                    return;
                }
        }
    }

    /**
     * result needs at least one slot, because a hit writes result[0].
     */
    public AnrTimestampDbTask(AnrTimestampDbHelper helper, String column, long timestamp, String[] result, CountDownLatch latch) {
        kind = 0;
        this.helper = helper;
        this.text = column;
        this.timestamp = timestamp;
        this.argument = result;
        this.extra = latch;
    }
}
