/*
 * Converts JSON into app data and enforces a 4 MiB cap on IPC payloads. It covers a per-app
 * routing policy, quick-tile presentation for each connection state, and turning org.json trees
 * into plain maps and lists. parseIpcJson checks raw text before parsing, while
 * checkIpcMessageSize checks an already-built value with SizeEstimator. jsonObjectToMap and
 * unwrapJsonValue call each other to descend into nested objects and arrays.
 */
@file:JvmName("SharedHelpers")

package unnamed

import com.eldelio.app.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Arrays
import java.util.LinkedHashMap
import java.util.LinkedHashSet

fun parsePerAppSettings(json: JSONObject, ownPackage: String?): AndroidPerAppPolicy? {
    // A missing mode key means global; an unrecognised value throws IllegalArgumentException.
    val modeValue = json.optString("android_per_app_mode", "global")
    val mode = when (modeValue) {
        "global" -> PerAppMode.GLOBAL
        "whitelist" -> PerAppMode.WHITELIST
        "blacklist" -> PerAppMode.BLACKLIST
        else -> {
            throw IllegalArgumentException("\u65e0\u6548\u7684 Android \u5206\u5e94\u7528\u6a21\u5f0f")
            return null
        }
    }
    if (mode == PerAppMode.GLOBAL) {
        return AndroidPerAppPolicy(mode, emptyList<String>())
    }
    val key = when (mode.ordinal) {
        0 -> {
            error("global mode has no package list")
            return null
        }
        1 -> "android_allowed_packages"
        2 -> "android_disallowed_packages"
        else -> throw NoWhenBranchMatchedException()
    }
    // A missing array counts as empty, so whitelist mode then throws below while blacklist mode
    // gives an empty list.
    val array = json.optJSONArray(key) ?: JSONArray()
    // The set drops duplicate entries and keeps first-seen order until sorting.
    val packages = LinkedHashSet<String>(array.length())
    val length = array.length()
    for (i in 0 until length) {
        val entry = array.optString(i)
        // Blank entries and the app's own package are skipped
        if (!entry.isBlank() && entry != ownPackage) {
            packages.add(entry)
        }
    }
    val list: List<String>
    // Sets of two or more entries are sorted, so ["b","a","b"] becomes ["a","b"].
    if (packages.size <= 1) {
        list = packages.toList()
    } else {
        val sortedPackages = packages.toTypedArray()
        if (sortedPackages.size > 1) {
            Arrays.sort(sortedPackages)
        }
        list = sortedPackages.asList()
    }
    // Only whitelist mode rejects an empty result; an empty blacklist is accepted.
    if (mode == PerAppMode.WHITELIST && list.isEmpty()) {
        throw IllegalArgumentException("\u767d\u540d\u5355\u6a21\u5f0f\u81f3\u5c11\u9700\u8981\u4e00\u4e2a\u5e94\u7528")
        return null
    }
    return AndroidPerAppPolicy(mode, list)
}


/**
 * Both transitional states share the unavailable tile state and differ only in their label.
 */
fun quickTileStateFor(state: ConnectionState): QuickTilePresentation = when (state.ordinal) {
    0 -> QuickTilePresentation(TileState.INACTIVE, R.string.quick_tile_connect)
    1 -> QuickTilePresentation(TileState.UNAVAILABLE, R.string.quick_tile_connecting)
    2 -> QuickTilePresentation(TileState.ACTIVE, R.string.quick_tile_connected)
    3 -> QuickTilePresentation(TileState.UNAVAILABLE, R.string.quick_tile_disconnecting)
    else -> throw NoWhenBranchMatchedException()
}

fun checkIpcMessageSize(message: Any?) {
    // An empty map returns at once and skips estimation.
    if (message is Map<*, *> && message.isEmpty()) {
        return
    }
    val estimator = SizeEstimator()
    // 4194304 is 4 × 1024 × 1024 bytes, the 4 MiB named in the error.
    estimator.byteBudget = 4194304
    estimator.itemBudget = 100000
    if (estimator.fits(0, message)) {
        return
    }
    throw IllegalArgumentException("IPC message exceeds the 4 MiB limit")
}


fun jsonObjectToMap(json: JSONObject): LinkedHashMap<String, Any?> {
    val map = LinkedHashMap<String, Any?>(json.length())
    val keys = json.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // Each key comes from the object itself, so get finds it; nested values are converted
        // recursively.
        map[key] = unwrapJsonValue(json.get(key))
    }
    return map
}

@Throws(JSONException::class)
fun unwrapJsonValue(value: Any?): Any? {
    if (value is JSONObject) {
        return jsonObjectToMap(value)
    }
    if (value is JSONArray) {
        val length = value.length()
        val list = ArrayList<Any?>(length)
        for (i in 0 until length) {
            list.add(unwrapJsonValue(value.get(i)))
        }
        return list
    }
    // The JSONObject.NULL sentinel becomes Kotlin null; any other value is returned unchanged.
    return if (value == JSONObject.NULL) null else value
}

fun parseIpcJson(text: String): JSONObject? {
    // The size check runs first, so oversized text is never parsed; malformed text makes the
    // JSONObject constructor throw JSONException.
    if (FlowUtilsKt.fitsUtf8Limit(4194304, text)) {
        return JSONObject(text)
    }
    throw IllegalArgumentException("IPC message exceeds the 4 MiB limit")
    return null
}
