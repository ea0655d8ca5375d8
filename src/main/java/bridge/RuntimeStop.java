/*
 * Wraps a refnum naming an object held on the native side, registering it with Seq.trackGoRef on
 * construction; the no-argument constructor obtains a new one through __New. Loading the class
 * touches Bridge first. With no fields but refnum, any two instances compare equal and share one
 * hash.
 */
package bridge;

import go.Seq;

import java.util.Arrays;

public final class RuntimeStop implements Seq.Proxy {

    private static native int __New();
    static {
        Bridge.touch();
    }
    private final int refnum;

    public RuntimeStop() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof RuntimeStop)) {
            return false;
        }
        RuntimeStop that = (RuntimeStop)o;

        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    @Override public final int incRefnum() {
        // Registers another reference with Seq before the same refnum is returned.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("RuntimeStop").append("{");
        return b.append("}").toString();
    }
    public RuntimeStop(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public native void stop();
}
