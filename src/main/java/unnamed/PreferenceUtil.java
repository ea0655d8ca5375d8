/*
 * Validates package lists read from a JSON preferences object and assembles the JSON object of
 * preference fields used to initialize control.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and builds the per-app preferences that TunService hands to Bridge.initializeControl.
 */
public final class PreferenceUtil {
    private PreferenceUtil() {
    }

    /**
     * An absent key gives a valid empty list; an array of strings is valid as it is; anything else
     * is invalid (with an empty list).
     */
    public static PackageList readPackageList(JSONObject preferences, String key) {
        Object value = preferences.opt(key);
        // JSONObject.NULL is treated like a missing key, so an explicit null also yields a valid
        // empty list.
        if (value == null || value == JSONObject.NULL) {
            return new PackageList(new JSONArray(), true);
        }
        if (!(value instanceof JSONArray)) {
            return new PackageList(new JSONArray(), false);
        }
        JSONArray array = (JSONArray) value;
        // A single non-string element, such as a number, rejects the whole array, while an empty
        // array passes.
        for (int i = 0; i < array.length(); i++) {
            if (!(array.opt(i) instanceof String)) {
                return new PackageList(new JSONArray(), false);
            }
        }
        // The original array object is returned, not a copy.
        return new PackageList(array, true);
    }

    public static JSONObject buildPreferences(String entryNode, String hostSlug, boolean lanSharingEnabled, String mode,
                                              JSONArray allowed, JSONArray disallowed) throws JSONException {
        // A null entryNode, hostSlug or mode leaves that key out, because JSONObject.put with a
        // null value removes the key.
        return new JSONObject().put("entry_node", entryNode).put("host_slug", hostSlug)
                .put("lan_sharing_enabled", lanSharingEnabled).put("android_per_app_mode", mode)
                .put("android_allowed_packages", allowed).put("android_disallowed_packages", disallowed);
    }
}
