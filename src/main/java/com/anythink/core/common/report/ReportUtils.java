/*
 * Static helpers for report JSON: copying every key of one object into another, attaching
 * configured custom data as a nested object, and reading a numeric timestamp from a file name.
 */
package com.anythink.core.common.report;

import android.text.TextUtils;

import com.anythink.core.common.config.ConfigManager;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportUtils {

    private ReportUtils() {
    }

    /**
     * 添加自定义参数
     */
    public static void addCustomData(JSONObject json) {
        if (json == null) return;
        try {
            Map<String, Object> customData = ConfigManager.getInstance().getCustomData();
            // A null or empty custom map adds nothing, and no "custom" key is written.
            if (customData != null && !customData.isEmpty()) {
                JSONObject custom = new JSONObject();
                for (String key : customData.keySet()) {
                    Object value = customData.get(key);
                    // Null values are skipped. Every other value is stored as its toString() text,
                    // so a number 5 becomes "5".
                    if (value != null) {
                        custom.put(key, value.toString());
                    }
                }
                // Replaces any existing "custom" key. Any exception is swallowed, leaving json
                // without the nested object.
                json.put("custom", custom);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * 合并两个 JSON 对象
     * @param payload 目标对象（被合并）
     * @param meta    源对象（提供数据）
     */
    public static void mergeJson(JSONObject payload, JSONObject meta) throws JSONException {
        if (payload == null || meta == null) return;
        Iterator<String> keyIter = meta.keys();
        while (keyIter.hasNext()) {
            String key = keyIter.next();
            // Later keys overwrite earlier ones: payload {a:1,b:2} merged with meta {b:3} gives
            // {a:1,b:3}.
            payload.put(key, meta.opt(key));
        }
    }

    /**
     * 解析时间戳
     */

    public static long parseTimestamp(File file, long defaultValue) {
        if (file == null || TextUtils.isEmpty(file.getName())) return defaultValue;
        try {
            // The whole name must be a decimal long: "12345" gives 12345, while "12345.txt" fails
            // to parse and returns defaultValue.
            return Long.parseLong(file.getName());
        } catch (Throwable e) {
            return defaultValue;
        }
    }
}
