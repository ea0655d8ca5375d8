/*
 * Groups static native calls into a native library bound through go.Seq; the class is abstract
 * with a private constructor, so it is never instantiated. The static initializer touches Seq and
 * then runs _init, so the first use of any member does that setup once. beginRuntimeStop hands
 * back a RuntimeStop handle.
 */
package bridge;

import go.Seq;

public abstract class Bridge {

    static {
        Seq.touch();
        _init();
    }

    private Bridge() {} // uninstantiatable

    /**
     * Empty body: calling it only forces the static initializer to run.
     */
    public static void touch() {}

    private static native void _init();
    public static native void cancelControl();
    public static native void cancelRuntime();
    public static native boolean canConnect();
    public static native void connect(long recvFD);
    public static native String connectionStatus(long timeoutNS);
    public static native String initialize(String configString, byte[] overrideBytes);
    public static native void initializeControl(String configString, byte[] overrideBytes);
    public static native String preferences();
    public static native String rewardStatus(String id);
    public static native String setPreferences(String sessionJSON);
    public static native String startReward(String reward);
    public static native void refreshConnection();
    public static native void resetNetwork();
    public static native void syncControl();
    public static native RuntimeStop beginRuntimeStop();
    public static native String status();
    public static native void stop();
    public static native String stoppedReason();
    public static native String sync();
    public static native void verifyRelease();
}
