// Stand-in for gomobile's go.Seq (the Java half of the gomobile bind runtime, shipped with
// libgojni, which cannot be had here). Only what bridge.Bridge and bridge.RuntimeStop call.
// Reference tracking is the Go runtime's business; with the Go runtime replaced by
// host.ShadowBridge there is nothing to track, so these do no work.
package go;

public final class Seq {

    /** A Java proxy for a Go object; gomobile's generated proxies implement it. */
    public interface Proxy {
        int incRefnum();
    }

    private Seq() {}

    /** Called from Bridge's static initializer so that Seq is loaded before Go is. */
    public static void touch() {}

    /** Ties a Go reference to its Java proxy. Go-side refnums are negative, as in gomobile. */
    public static void trackGoRef(int refnum, Object proxy) {
        // Only checks the sign; gomobile's Seq also tracks the proxy to release its Go object once
        // collected.
        if (refnum >= 0) {
            throw new IllegalArgumentException("trackGoRef called with Java refnum " + refnum);
        }
    }

    /** Takes another reference on a Go object before it is passed back to Go. */
    public static void incGoRef(int refnum, Object proxy) {}
}
