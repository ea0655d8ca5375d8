package unnamed;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Network;
import android.text.TextUtils;
import android.util.Log;

import bridge.Bridge;

/**
 * Background task with four kinds. Kinds 0 to 2 insert one row through CrashTimestampDbHelper, and
 * any other kind applies a pending network reset for AppRulesTracker. Target and value types must
 * match the kind or the casts throw.
 */
public final class CrashRecordTask implements Runnable {
    public final byte kind;
    public final Object target;
    public final Object value;
    public final long timestamp;

    /**
     * Constructor for the database kinds, where value is the string stored in the row.
     */
    public CrashRecordTask(CrashTimestampDbHelper crashTimestampDbHelper, String value, long timestamp, byte kind) {
        this.kind = kind;
        this.target = crashTimestampDbHelper;
        this.value = value;
        this.timestamp = timestamp;
    }

    /**
     * General constructor. The default kind expects an AppRulesTracker target and a TrackingRule
     * value.
     */
    public CrashRecordTask(Object target, long timestamp, Object value, byte kind) {
        this.kind = kind;
        this.target = target;
        this.timestamp = timestamp;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                CrashTimestampDbHelper helper = (CrashTimestampDbHelper) this.target;
                long timestamp = this.timestamp;
                String category = (String) this.value;
                try {
                    SQLiteDatabase writableDatabase = helper.getWritableDatabase();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("timestamp", Long.valueOf(timestamp));
                    // pendingSdks is read when the task runs, not when it is created. It is stored
                    // as one comma-joined string, so ["x", "y"] becomes "x,y".
                    contentValues.put("pending_sdks", TextUtils.join(",", CrashTimestampDbHelper.pendingSdks));
                    contentValues.put("category", category);
                    // New rows start with server_status 0 and a null server_id.
                    contentValues.put("server_status", (Integer) 0);
                    contentValues.put("server_id", (String) null);
                    // insert reports a failed row by returning -1 rather than throwing, so that
                    // case never reaches the catch.
                    writableDatabase.insert("crash_timestamps", null, contentValues);
                    return;
                } catch (Throwable e) {
                    if (SharedHelpers.isReady) {
                        Log.e("CrashTimestampDbHelper", "insertTimestamp failed", e);
                        return;
                    }
                    return;
                }
            }
            case 1: {
                CrashTimestampDbHelper helper = (CrashTimestampDbHelper) this.target;
                String mediationId = (String) this.value;
                long timestamp = this.timestamp;
                try {
                    SQLiteDatabase writableDatabase = helper.getWritableDatabase();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("mediation_id", mediationId);
                    contentValues.put("timestamp", Long.valueOf(timestamp));
                    writableDatabase.insert("crash_mediation_attributions", null, contentValues);
                    return;
                } catch (Throwable e) {
                    if (SharedHelpers.isReady) {
                        Log.e("CrashTimestampDbHelper", "insertMediationAttribution failed", e);
                        return;
                    }
                    return;
                }
            }
            case 2: {
                CrashTimestampDbHelper helper = (CrashTimestampDbHelper) this.target;
                String networkId = (String) this.value;
                long timestamp = this.timestamp;
                try {
                    SQLiteDatabase writableDatabase = helper.getWritableDatabase();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("network_id", networkId);
                    contentValues.put("timestamp", Long.valueOf(timestamp));
                    writableDatabase.insert("crash_network_attributions", null, contentValues);
                    return;
                } catch (Throwable e) {
                    if (SharedHelpers.isReady) {
                        Log.e("CrashTimestampDbHelper", "insertNetworkAttribution failed", e);
                        return;
                    }
                    return;
                }
            }
            default: {
                AppRulesTracker appRulesTracker = (AppRulesTracker) this.target;
                long timestamp = this.timestamp;
                TrackingRule trackingRule = (TrackingRule) this.value;
                // Nothing happens unless the tracker's window has expired for this timestamp.
                if (appRulesTracker.window.isExpired(timestamp)) {
                    Boolean pendingFlag;
                    Network network;
                    synchronized (appRulesTracker.lock) {
                        // The task is stale if a newer timestamp or a different rule was recorded
                        // after it was posted, and then it does nothing.
                        if (timestamp != appRulesTracker.lastTimestamp || appRulesTracker.pendingRule != trackingRule) {
                            return;
                        }
                        pendingFlag = appRulesTracker.pendingFlag;
                        if (pendingFlag == null) {
                            return;
                        }
                        // Clearing the flag under the lock means the pending reset is consumed by
                        // at most one task.
                        appRulesTracker.pendingFlag = null;
                        network = appRulesTracker.pendingNetwork;
                    }
                    boolean booleanValue = pendingFlag;
                    // The reset runs outside the lock; any failure is reported to the tracker.
                    try {
                        // A false flag skips the bridge reset, but onReset still runs when a
                        // network was recorded.
                        if (booleanValue) {
                            Bridge.resetNetwork();
                        }
                        if (network != null) {
                            appRulesTracker.onReset.invoke();
                        }
                    } catch (Throwable e) {
                        // The failure is reported with the same timestamp that selected this
                        // reset.
                        appRulesTracker.reportFailure(timestamp, e);
                    }
                }
                return;
            }
        }
    }
}
