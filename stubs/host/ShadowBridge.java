// Stand-in for the Go runtime behind bridge.Bridge (gomobile's libgojni, which cannot be had
// here). A Robolectric shadow: with instrumentedPackages=bridge and shadows=host.ShadowBridge in
// robolectric.properties, these static @Implementation methods answer Bridge's natives.
// It is a small working replacement, not a set of canned answers: it keeps its own state from its
// inputs (initialised, control set up or lost, preferences, the connection on the descriptor it
// was handed, the stop reason, reward sessions) and computes every answer from that state, in the
// JSON shapes the callers read. verifyRelease() always refuses: nothing makes it pass.
// Robolectric calls resetters only for shadows listed by a ShadowProvider; with shadows=... in
// robolectric.properties, tests call ShadowBridge.reset() themselves.
package host;

import bridge.Bridge;
import bridge.RuntimeStop;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Bridge.class, isInAndroidSdk = false)
public class ShadowBridge {

    /** What the runtime says when the release check refuses (the app maps it to client_integrity). */
    static final String INTEGRITY_MESSAGE = "客户端完整性验证失败，请安装官方版本";

    private static final int KEY_LENGTH = 32;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Object LOCK = new Object();

    // ---- state ----
    private static boolean initialized;          // a successful initialize (or initializeForHost)
    private static JSONObject control;           // the control initializeControl was given, minus preferences
    private static boolean controlLost;          // the runtime lost its control (authorisation)
    private static String userId;                // derived from the seed/key: the reward user
    private static JSONObject preferences = defaultPreferences();
    private static boolean running;              // a connection is up
    private static long connectedFd = -1;        // the descriptor the running connection was handed
    private static String stopReason = "";       // why the runtime stopped by itself; "" while fine
    private static String lastError;             // the runtime's last error, or null
    private static int resetNetworkCount;
    private static int refreshConnectionCount;
    private static int nextRefnum = -1;          // Go-side refnums are negative
    private static final Map<String, JSONObject> rewards = new LinkedHashMap<>();

    // ---- natives ----

    @Implementation
    protected static void _init() {}

    @Implementation
    protected static void verifyRelease() {
        // Release-integrity check: an unofficial build (any build here) is refused, always.
        throw new IllegalStateException(INTEGRITY_MESSAGE);
    }

    @Implementation
    protected static String initialize(String configString, byte[] seed) {
        JSONObject parsed = parseObject(configString, "config");
        requireKey(seed, "seed");
        synchronized (LOCK) {
            JSONObject prefs = parsed.opt("preferences") instanceof JSONObject
                    ? mergedPreferences(parsed.optJSONObject("preferences")) : preferences;
            initialized = true;
            controlLost = false;
            userId = digestHex(seed);
            preferences = prefs;
            return statusJson();
        }
    }

    @Implementation
    protected static void initializeControl(String controlJson, byte[] key) {
        JSONObject parsed = parseObject(controlJson, "control");
        for (String name : new String[] {"platform", "app_version", "runtime_cache_directory"}) {
            Object value = parsed.opt(name);
            if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
                throw new IllegalArgumentException("control: " + name + " must be a non-blank string");
            }
        }
        Object prefsValue = parsed.opt("preferences");
        if (prefsValue != null && !(prefsValue instanceof JSONObject)) {
            throw new IllegalArgumentException("control: preferences must be an object");
        }
        requireKey(key, "key");
        synchronized (LOCK) {
            JSONObject prefs = prefsValue != null ? mergedPreferences((JSONObject) prefsValue) : preferences;
            parsed.remove("preferences");
            control = parsed;
            controlLost = false;
            if (userId == null) {
                userId = digestHex(key);
            }
            preferences = prefs;
        }
    }

    @Implementation
    protected static boolean canConnect() {
        synchronized (LOCK) {
            return canConnectLocked();
        }
    }

    @Implementation
    protected static void cancelControl() {
        // Cancels control work in flight; every operation here finishes at once, so nothing is.
    }

    @Implementation
    protected static void syncControl() {
        synchronized (LOCK) {
            if (!initialized && control == null) {
                throw new IllegalStateException("runtime control is not set up");
            }
            // Nothing to fetch: a lost control stays lost, and canConnect() answers false.
        }
    }

    @Implementation
    protected static String preferences() {
        synchronized (LOCK) {
            return preferences.toString();
        }
    }

    @Implementation
    protected static String setPreferences(String json) {
        JSONObject given = parseObject(json, "preferences");
        synchronized (LOCK) {
            preferences = mergedPreferences(given);
            return statusJson();
        }
    }

    @Implementation
    protected static void connect(long fd) {
        synchronized (LOCK) {
            if (fd < 0) {
                throw new IllegalArgumentException("invalid tun descriptor " + fd);
            }
            if (!initialized && control == null) {
                throw new IllegalStateException("runtime is not initialised");
            }
            if (controlLost) {
                throw new IllegalStateException("runtime control was lost");
            }
            if (running) {
                throw new IllegalStateException("a connection is already running on descriptor " + connectedFd);
            }
            running = true;
            connectedFd = fd;
            stopReason = "";
            lastError = null;
        }
    }

    @Implementation
    protected static void stop() {
        endConnection();
    }

    @Implementation
    protected static RuntimeStop beginRuntimeStop() {
        // Its stop() (ShadowRuntimeStop) ends whatever connection is running when it is called.
        return new RuntimeStop();
    }

    @Implementation
    protected static String stoppedReason() {
        synchronized (LOCK) {
            return stopReason;
        }
    }

    @Implementation
    protected static void resetNetwork() {
        synchronized (LOCK) {
            resetNetworkCount++;
        }
    }

    @Implementation
    protected static void refreshConnection() {
        synchronized (LOCK) {
            if (running) {
                refreshConnectionCount++;
            }
        }
    }

    @Implementation
    protected static String status() {
        synchronized (LOCK) {
            return statusJson();
        }
    }

    @Implementation
    protected static String sync() {
        synchronized (LOCK) {
            if (!initialized && control == null) {
                throw new IllegalStateException("runtime is not initialised");
            }
            return statusJson();
        }
    }

    @Implementation
    protected static String connectionStatus(long timeoutNS) {
        if (timeoutNS < 0) {
            throw new IllegalArgumentException("negative timeout " + timeoutNS);
        }
        synchronized (LOCK) {
            return connectionJson().toString();
        }
    }

    @Implementation
    protected static String startReward(String rewardJson) {
        JSONObject reward = parseObject(rewardJson, "reward");
        synchronized (LOCK) {
            if (userId == null) {
                throw new IllegalStateException("runtime is not initialised");
            }
            byte[] idBytes = new byte[16];
            RANDOM.nextBytes(idBytes);
            String id = "reward-" + hex(idBytes);                           // 39 characters
            String extraData = digestHex((id + "\n" + reward).getBytes(StandardCharsets.UTF_8)); // 64
            JSONObject session = new JSONObject();
            try {
                session.put("id", id).put("user_id", userId).put("extra_data", extraData).put("state", "pending");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            rewards.put(id, session);
            return session.toString();
        }
    }

    @Implementation
    protected static String rewardStatus(String id) {
        synchronized (LOCK) {
            JSONObject session = id == null ? null : rewards.get(id);
            if (session == null) {
                throw new IllegalArgumentException("unknown reward session " + id);
            }
            return session.toString();
        }
    }

    // ---- host and test hooks ----

    /**
     * Puts the runtime in the state a successful initialize leaves (a fresh user),
     * so the host and tests can begin behind the app's integrity checks, which this leaves alone.
     * Answers the status JSON, as initialize does.
     */
    public static String initializeForHost() {
        byte[] seed = new byte[KEY_LENGTH];
        RANDOM.nextBytes(seed);
        synchronized (LOCK) {
            initialized = true;
            controlLost = false;
            userId = digestHex(seed);
            return statusJson();
        }
    }

    /** The runtime stops by itself with this reason: stoppedReason() and last_error report it. */
    public static void reportStop(String reason) {
        if (reason == null || reason.trim().isEmpty()) {
            throw new IllegalArgumentException("a stop reason must not be blank");
        }
        synchronized (LOCK) {
            running = false;
            connectedFd = -1;
            stopReason = reason;
            lastError = reason;
        }
    }

    /** The runtime loses its control: canConnect() answers false until control is set up again. */
    public static void loseControl() {
        synchronized (LOCK) {
            controlLost = true;
        }
    }

    public static boolean isConnected() {
        synchronized (LOCK) {
            return running;
        }
    }

    /** The current preferences JSON (what preferences() answers). */
    public static String currentPreferences() {
        synchronized (LOCK) {
            return preferences.toString();
        }
    }

    public static int resetNetworkCount() {
        synchronized (LOCK) {
            return resetNetworkCount;
        }
    }

    public static int refreshConnectionCount() {
        synchronized (LOCK) {
            return refreshConnectionCount;
        }
    }

    public static void reset() {
        synchronized (LOCK) {
            initialized = false;
            control = null;
            controlLost = false;
            userId = null;
            preferences = defaultPreferences();
            running = false;
            connectedFd = -1;
            stopReason = "";
            lastError = null;
            resetNetworkCount = 0;
            refreshConnectionCount = 0;
            nextRefnum = -1;
            rewards.clear();
        }
    }

    // ---- used by ShadowRuntimeStop ----

    static int newRefnum() {
        synchronized (LOCK) {
            return nextRefnum--;
        }
    }

    static void endConnection() {
        synchronized (LOCK) {
            running = false;
            connectedFd = -1;
        }
    }

    // ---- internals ----

    private static boolean canConnectLocked() {
        return (initialized || control != null) && !controlLost;
    }

    private static JSONObject connectionJson() {
        JSONObject connection = new JSONObject();
        try {
            connection.put("state", running ? "running" : "stopped");
            if (lastError != null) {
                connection.put("last_error", lastError);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return connection;
    }

    private static String statusJson() {
        try {
            return new JSONObject()
                    .put("initialized", initialized)
                    .put("connection", connectionJson())
                    .put("preferences", new JSONObject(preferences.toString()))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject defaultPreferences() {
        try {
            return new JSONObject()
                    .put("entry_node", "")
                    .put("host_slug", "")
                    .put("lan_sharing_enabled", false)
                    .put("android_per_app_mode", "global")
                    .put("android_allowed_packages", new JSONArray())
                    .put("android_disallowed_packages", new JSONArray());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The current preferences with the given known keys merged in, each checked; unknown keys are
     * ignored, and a JSON null puts a key back to its default. Nothing changes if one is invalid.
     */
    private static JSONObject mergedPreferences(JSONObject given) {
        JSONObject defaults = defaultPreferences();
        JSONObject next;
        try {
            next = new JSONObject(preferences.toString());
            for (Iterator<String> it = given.keys(); it.hasNext(); ) {
                String name = it.next();
                if (!defaults.has(name)) {
                    continue;
                }
                Object value = given.get(name);
                if (value == JSONObject.NULL) {
                    next.put(name, defaults.get(name));
                    continue;
                }
                switch (name) {
                    case "entry_node":
                    case "host_slug":
                        if (!(value instanceof String)) {
                            throw new IllegalArgumentException("preferences: " + name + " must be a string");
                        }
                        next.put(name, value);
                        break;
                    case "lan_sharing_enabled":
                        if (!(value instanceof Boolean)) {
                            throw new IllegalArgumentException("preferences: " + name + " must be a boolean");
                        }
                        next.put(name, value);
                        break;
                    case "android_per_app_mode":
                        if (!"global".equals(value) && !"whitelist".equals(value) && !"blacklist".equals(value)) {
                            throw new IllegalArgumentException("preferences: unknown " + name + " " + value);
                        }
                        next.put(name, value);
                        break;
                    default: // the package lists
                        if (!(value instanceof JSONArray)) {
                            throw new IllegalArgumentException("preferences: " + name + " must be an array");
                        }
                        JSONArray list = (JSONArray) value;
                        JSONArray copy = new JSONArray();
                        for (int i = 0; i < list.length(); i++) {
                            if (!(list.get(i) instanceof String)) {
                                throw new IllegalArgumentException("preferences: " + name + " must hold strings");
                            }
                            copy.put(list.get(i));
                        }
                        next.put(name, copy);
                        break;
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("preferences: " + e.getMessage(), e);
        }
        return next;
    }

    private static JSONObject parseObject(String json, String what) {
        if (json == null) {
            throw new IllegalArgumentException(what + " must be a JSON object");
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(what + " must be a JSON object: " + e.getMessage(), e);
        }
    }

    private static void requireKey(byte[] key, String what) {
        if (key == null || key.length != KEY_LENGTH) {
            throw new IllegalArgumentException(what + " must be " + KEY_LENGTH + " bytes");
        }
    }

    private static String digestHex(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return out.toString();
    }
}
