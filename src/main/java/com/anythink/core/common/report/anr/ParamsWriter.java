/*
 * Converts a flat JSON object of app and device parameters into protobuf-style fields. Keys in a
 * fixed spec table are written first, in sorted key order, each converted according to its type
 * code. After that come fixed sections: "device_set" and "dev_f" as messages 80 and 81, "custom"
 * and "mmed_m_a_c" as string maps 200 and 201, and two arrays as repeated strings 203 and 204. A
 * shared usedKeys set collects every handled key, and writeRemaining, which must run last, puts
 * the keys it doesn't contain into string map 500.
 */
package com.anythink.core.common.report.anr;

import com.anythink.core.common.report.body.proto.ProtoWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ParamsWriter {
    private ParamsWriter() {
    }

    /**
     * Type codes stored in ParamSpec.type. They choose the conversion branch in writeParams.
     */
    private static final int TYPE_STRING = 1;
    private static final int TYPE_INT = 2;
    private static final int TYPE_LONG = 3;
    private static final int TYPE_DOUBLE = 4;
    private static final int TYPE_BOOL = 5;

    /**
     * Writes nothing when either argument is null.
     */
    public static void writeParams(ProtoWriter writer, JSONObject root) throws IOException {
        if (null == writer || null == root) {
            return;
        }

        Set<String> usedKeys = new HashSet<>();
        // PARAM_SPECS is a HashMap with no defined iteration order, so the keys are sorted to give
        // stable output. The order follows key names, not field numbers: "anr_num" (161) is
        // written before "app_id" (1).
        List<String> keys = new ArrayList<>(PARAM_SPECS.keySet());
        Collections.sort(keys);

        for (String key : keys) {
            ParamSpec spec = PARAM_SPECS.get(key);
            // A spec key absent from root is skipped and not marked used. This does no harm,
            // because writeRemaining only walks keys that root actually has.
            if (spec == null || !root.has(key)) {
                continue;
            }

            Object value = root.opt(key);
            switch (spec.type) {
                // Numbers are narrowed with intValue/longValue, and strings are parsed. A value
                // that can't be parsed still writes 0: "12" gives 12, 3.9 gives 3, and "abc" gives
                // 0.
                case TYPE_INT:
                    writer.writeInt(spec.fieldNumber, toInt(value));
                    break;
                case TYPE_LONG:
                    writer.writeLong(spec.fieldNumber, toLong(value));
                    break;
                case TYPE_DOUBLE:
                    // A zero double, including one from an unparsable string, is left out
                    // entirely. "1.5" writes 1.5, and "x" writes nothing.
                    double doubleValue = toDouble(value);
                    if (doubleValue != 0d) {
                        writer.writeDouble(spec.fieldNumber, doubleValue);
                    }
                    break;
                case TYPE_BOOL:
                    // Only true values produce output, as a tag followed by varint 1. False values
                    // write nothing, so the ternary always yields 1 here.
                    boolean booleanValue = isTrue(value);
                    if (booleanValue) {
                        writer.writeTag(spec.fieldNumber, 0);
                        writer.writeVarint(booleanValue ? 1L : 0L);
                    }
                    break;
                case TYPE_STRING:
                // Also the fallback for unknown type codes. A null or JSONObject.NULL value still
                // writes an empty string, and other values use String.valueOf, so the number 5
                // becomes "5".
                default:
                    writer.writeString(spec.fieldNumber, stringOf(value));
                    break;
            }
            usedKeys.add(key);
        }

        // "device_set" is marked used even when it is absent or not an object. A non-object value
        // is then dropped rather than landing in the remaining map. The same holds for DEV_F_KEY
        // below.
        JSONObject setObject = root.optJSONObject("device_set");
        usedKeys.add("device_set");
        if (setObject != null) {
            writer.writeMessage(80, nested -> writeSetIds(setObject, nested));
        }

        JSONObject devFObject = root.optJSONObject(DEV_F_KEY);
        usedKeys.add(DEV_F_KEY);
        if (devFObject != null) {
            writer.writeMessage(81, nested -> writeEvent(devFObject, nested));
        }

        // Each section helper adds its key to usedKeys before its null check. They all have to run
        // before writeRemaining, or their keys would show up again in map 500.
        writeCustom(writer, root.optJSONObject("custom"), usedKeys);
        writeMapSection(writer, root.optJSONObject("mmed_m_a_c"), usedKeys, "mmed_m_a_c");
        writeRepeated(writer, 203, root.optJSONArray("al_it_apil"), usedKeys, "al_it_apil");
        writeRepeated(writer, 204, root.optJSONArray("al_it_apil_t"), usedKeys, "al_it_apil_t");
        writeRemaining(writer, root, usedKeys);
    }

    /**
     * Copies every entry whose value isn't null into a string map; a nested object becomes its
     * JSON text through String.valueOf. When src exists but holds only null values, an empty map
     * is still passed to writeMap.
     */
    private static void writeCustom(ProtoWriter writer, JSONObject src, Set<String> usedKeys) throws IOException {
        usedKeys.add("custom");
        if (null == src) {
            return;
        }

        HashMap<String, String> custom = new HashMap<>();
        Iterator<String> iterator = src.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object raw = src.opt(key);
            if (null != key && null != raw && raw != JSONObject.NULL) {
                custom.put(key, String.valueOf(raw));
            }
        }

        writer.writeMap(200, custom);
    }

    /**
     * Same copying rules as writeCustom, but for the section key the caller names, written as
     * field 201.
     */
    private static void writeMapSection(ProtoWriter writer, JSONObject src, Set<String> usedKeys, String key) throws IOException {
        usedKeys.add(key);
        if (null == src) {
            return;
        }

        HashMap<String, String> map = new HashMap<>();
        Iterator<String> iterator = src.keys();
        while (iterator.hasNext()) {
            String itemKey = iterator.next();
            Object raw = src.opt(itemKey);
            if (null != itemKey && null != raw && raw != JSONObject.NULL) {
                map.put(itemKey, String.valueOf(raw));
            }
        }

        writer.writeMap(201, map);
    }

    /**
     * Writes one string field per non-null element and keeps the array order. For example, ["a",
     * null, 2] writes "a" and then "2" under fieldNumber.
     */
    private static void writeRepeated(ProtoWriter writer, int fieldNumber, JSONArray array, Set<String> usedKeys, String key) throws IOException {
        usedKeys.add(key);
        if (null == array) {
            return;
        }

        for (int i = 0; i < array.length(); i++) {
            Object raw = array.opt(i);
            if (null != raw && raw != JSONObject.NULL) {
                writer.writeString(fieldNumber, String.valueOf(raw));
            }
        }
    }

    /**
     * Gathers every root key not already handled, dropping null values. Because any spec key that
     * root has was marked used, only keys outside the table and the sections end up here. writeMap
     * is called even when the map is empty.
     */
    private static void writeRemaining(ProtoWriter writer, JSONObject root, Set<String> usedKeys) throws IOException {
        HashMap<String, String> extra = new HashMap<>();
        Iterator<String> iterator = root.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (usedKeys.contains(key)) {
                continue;
            }

            Object raw = root.opt(key);
            if (null != raw && raw != JSONObject.NULL) {
                extra.put(key, String.valueOf(raw));
            }
        }

        writer.writeMap(500, extra);
    }

    /**
     * A Boolean is used as it is. Anything else is true only if its text is "1" or "true" in any
     * case: "TRUE" and the Integer 1 are true, while 2 and "yes" are false.
     */
    private static boolean isTrue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }

        return "1".equals(stringOf(value)) || "true".equalsIgnoreCase(stringOf(value));
    }

    /**
     * Maps null and JSONObject.NULL to "", so the parse helpers get a string that fails to parse
     * instead of a null.
     */
    private static String stringOf(Object value) {
        return null == value || value == JSONObject.NULL ? "" : String.valueOf(value);
    }

    /**
     * intValue narrows silently: a Long of 3000000000 becomes -1294967296. A string like "2.5"
     * fails Integer.parseInt and gives 0.
     */
    private static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }

        try {
            return Integer.parseInt(stringOf(value));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Same approach as toInt but with 64-bit range. A non-numeric or empty string gives 0.
     */
    private static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }

        try {
            return Long.parseLong(stringOf(value));
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * A string that can't be parsed, or an empty one, gives 0, which writeParams then leaves out.
     */
    private static double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }

        try {
            return Double.parseDouble(stringOf(value));
        } catch (Throwable ignored) {
            return 0d;
        }
    }

    /**
     * Pairs a protobuf field number with one of the TYPE_* codes for a single top-level JSON key.
     */
    public static final class ParamSpec {
        final int fieldNumber;

        final int type;

        public ParamSpec(final int fieldNumber, final int type) {
            this.fieldNumber = fieldNumber;
            this.type = type;
        }
    }

    /**
     * Built once when the class is initialized. The TYPE_* codes it uses are compile-time
     * constants, so they are ready before this runs.
     */
    private static final Map<String, ParamSpec> PARAM_SPECS = buildSpecs();

    /**
     * Writes three strings read from the "dev_f" object. A missing key writes an empty string
     * instead of being left out.
     */
    private static void writeEvent(JSONObject item, ProtoWriter writer) throws IOException {
        writer.writeString(1, item.optString(EVENT_NAME_KEY, ""));
        writer.writeString(2, item.optString(EVENT_KEY_KEY, ""));
        writer.writeString(3, item.optString(EVENT_VALUE_KEY, ""));
    }

    /**
     * Like writeEvent, each missing id key writes an empty string in its slot.
     */
    private static void writeSetIds(JSONObject setObject, ProtoWriter writer) throws IOException {
        writer.writeString(1, setObject.optString(SET_GAID_KEY, ""));
        writer.writeString(2, setObject.optString(SET_OAID_KEY, ""));
        writer.writeString(3, setObject.optString(SET_IMEI_KEY, ""));
    }

    private static void putSpec(Map<String, ParamSpec> specs, String key, int fieldNumber, int type) {
        specs.put(key, new ParamSpec(fieldNumber, type));
    }

    /**
     * Field numbers in this table are unique. None of them is 80, 81, 200, 201, 203, 204 or 500,
     * which the fixed sections use, so a new entry must avoid those numbers too.
     */
    private static Map<String, ParamSpec> buildSpecs() {
        Map<String, ParamSpec> m = new HashMap<>();
        putSpec(m, "app_id", 1, TYPE_STRING);
        putSpec(m, "platform", 2, TYPE_INT);
        putSpec(m, "sdk_ver", 3, TYPE_STRING);
        putSpec(m, "sdk_ver_incr", 4, TYPE_STRING);
        putSpec(m, "anr_ver", 5, TYPE_STRING);
        putSpec(m, "gp_ver", 6, TYPE_STRING);
        putSpec(m, "nw_ver", 7, TYPE_STRING);
        putSpec(m, "system", 8, TYPE_INT);
        putSpec(m, "channel", 9, TYPE_STRING);
        putSpec(m, "sub_channel", 10, TYPE_STRING);
        putSpec(m, "upid", 11, TYPE_STRING);
        putSpec(m, "new_upid", 12, TYPE_STRING);
        putSpec(m, "ps_id", 13, TYPE_STRING);
        putSpec(m, "abtest_id", 14, TYPE_STRING);
        putSpec(m, "first_init_time", 15, TYPE_LONG);
        putSpec(m, "days_from_first_init", 16, TYPE_INT);
        putSpec(m, "gdpr_cs", 17, TYPE_STRING);
        putSpec(m, "cs_cl", 18, TYPE_STRING);
        putSpec(m, "is_ofm", 19, TYPE_INT);
        putSpec(m, "sp_nw", 20, TYPE_INT);
        putSpec(m, "sp_http", 21, TYPE_STRING);
        putSpec(m, "os_fw", 22, TYPE_INT);
        putSpec(m, "test_mode", 23, TYPE_INT);
        putSpec(m, "is_cn_sdk", 24, TYPE_STRING);
        putSpec(m, "channel_from", 25, TYPE_INT);
        putSpec(m, "os_vn", 30, TYPE_STRING);
        putSpec(m, "os_vc", 31, TYPE_STRING);
        putSpec(m, "package_name", 32, TYPE_STRING);
        putSpec(m, "app_vn", 33, TYPE_STRING);
        putSpec(m, "app_vc", 34, TYPE_STRING);
        putSpec(m, "brand", 35, TYPE_STRING);
        putSpec(m, "model", 36, TYPE_STRING);
        putSpec(m, "screen", 37, TYPE_STRING);
        putSpec(m, "orient", 38, TYPE_INT);
        putSpec(m, "language", 39, TYPE_STRING);
        putSpec(m, "timezone", 40, TYPE_STRING);
        putSpec(m, "ua", 41, TYPE_STRING);
        putSpec(m, "sys_ua", 42, TYPE_STRING);
        putSpec(m, "network_type", 50, TYPE_STRING);
        putSpec(m, "mnc", 51, TYPE_STRING);
        putSpec(m, "mcc", 52, TYPE_STRING);
        putSpec(m, "area_type", 53, TYPE_INT);
        putSpec(m, "ip_v4", 54, TYPE_STRING);
        putSpec(m, "ip_v6", 55, TYPE_STRING);
        putSpec(m, "it_src", 56, TYPE_STRING);
        putSpec(m, "android_id", 70, TYPE_STRING);
        putSpec(m, "gaid", 71, TYPE_STRING);
        putSpec(m, "oaid", 72, TYPE_STRING);
        putSpec(m, "imei", 73, TYPE_STRING);
        putSpec(m, "mac", 74, TYPE_STRING);
        putSpec(m, "amazon_id", 75, TYPE_STRING);
        putSpec(m, "amazon_lat", 76, TYPE_INT);
        putSpec(m, "cp_device_id", 77, TYPE_STRING);
        putSpec(m, "user_num", 78, TYPE_LONG);
        putSpec(m, "u_t", 79, TYPE_STRING);
        putSpec(m, "lat", 90, TYPE_DOUBLE);
        putSpec(m, "lon", 91, TYPE_DOUBLE);
        putSpec(m, "inst_wx", 92, TYPE_INT);
        putSpec(m, "ms_type", 93, TYPE_INT);
        putSpec(m, "mini_sdk", 94, TYPE_INT);
        putSpec(m, "cpu", 110, TYPE_STRING);
        putSpec(m, "t_mem", 111, TYPE_LONG);
        putSpec(m, "c_num", 112, TYPE_INT);
        putSpec(m, "t_store", 113, TYPE_LONG);
        putSpec(m, "isroot", 114, TYPE_STRING);
        putSpec(m, "isagent", 115, TYPE_STRING);
        putSpec(m, "is_sim", 116, TYPE_STRING);
        putSpec(m, "is_mul", 117, TYPE_STRING);
        putSpec(m, "is_vpn", 118, TYPE_STRING);
        putSpec(m, "is_charge", 119, TYPE_STRING);
        putSpec(m, "battery", 120, TYPE_STRING);
        putSpec(m, "http_able", 121, TYPE_STRING);
        putSpec(m, "bld_type", 122, TYPE_STRING);
        putSpec(m, "bld_tags", 123, TYPE_STRING);
        putSpec(m, "bld_user", 124, TYPE_STRING);
        putSpec(m, "bld_radio", 125, TYPE_STRING);
        putSpec(m, "bld_bootloader", 126, TYPE_STRING);
        putSpec(m, "bld_hardware", 127, TYPE_STRING);
        putSpec(m, "bld_host", 128, TYPE_STRING);
        putSpec(m, "bld_codename", 129, TYPE_STRING);
        putSpec(m, "bld_incremental", 130, TYPE_STRING);
        putSpec(m, "bld_serial", 131, TYPE_STRING);
        putSpec(m, "bld_display", 132, TYPE_STRING);
        putSpec(m, "bld_version_codes", 133, TYPE_STRING);
        putSpec(m, "bld_board", 134, TYPE_STRING);
        putSpec(m, "ps", 135, TYPE_STRING);
        putSpec(m, "pm", 136, TYPE_STRING);
        putSpec(m, "s_c", 137, TYPE_INT);
        putSpec(m, "u_a", 138, TYPE_INT);
        putSpec(m, "b_p", 139, TYPE_DOUBLE);
        putSpec(m, "d_s", 140, TYPE_INT);
        putSpec(m, "s_d", 141, TYPE_INT);
        putSpec(m, "a_cl", 142, TYPE_INT);
        putSpec(m, "anr_sw", 160, TYPE_INT);
        putSpec(m, "anr_num", 161, TYPE_INT);
        putSpec(m, "dyn_score", 162, TYPE_INT);
        putSpec(m, "static_score", 163, TYPE_INT);
        putSpec(m, "tcp_tk_da_type", 180, TYPE_INT);
        putSpec(m, "tcp_rate", 181, TYPE_STRING);
        putSpec(m, "sample_rate", 182, TYPE_STRING);
        putSpec(m, "pg_ctm", 202, TYPE_STRING);
        return m;
    }

    /**
     * Keys read inside the "dev_f" object by writeEvent.
     */
    private static final String EVENT_NAME_KEY = "e";

    private static final String EVENT_KEY_KEY = "k";

    private static final String EVENT_VALUE_KEY = "v";

    /**
     * This key and the other two set_ keys are read inside the "device_set" object by writeSetIds.
     */
    private static final String SET_GAID_KEY = "set_gaid";

    private static final String DEV_F_KEY = "dev_f";

    private static final String SET_OAID_KEY = "set_oaid";

    private static final String SET_IMEI_KEY = "set_imei";

    private static final String IS_CN_SDK_KEY = "is_cn_sdk";
}
