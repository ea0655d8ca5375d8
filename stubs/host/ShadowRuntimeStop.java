// Stand-in for the Go side of bridge.RuntimeStop (gomobile's libgojni, which cannot be had here).
// A Robolectric shadow: __New hands out Go-style (negative) refnums, and stop() ends whatever
// connection host.ShadowBridge has running when it is called, as Bridge.stop() does.
package host;

import bridge.RuntimeStop;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = RuntimeStop.class, isInAndroidSdk = false)
public class ShadowRuntimeStop {

    @Implementation
    protected static int __New() {
        return ShadowBridge.newRefnum();
    }

    @Implementation
    protected void stop() {
        ShadowBridge.endConnection();
    }
}
