/*
 * Runnable that calls one of two static methods of k on its owner, chosen by kind: 0 calls E, and
 * any other value calls D.
 */
package unnamed;

public final class SdkTaskRunnable implements Runnable {
    public final byte kind;
    public final com.anythink.core.common.l.k owner;

    public SdkTaskRunnable(com.anythink.core.common.l.k owner, byte kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        byte b = this.kind;
        com.anythink.core.common.l.k owner = this.owner;
        // No other work is done; anything thrown by E or D reaches whoever runs this.
        switch (b) {
            case 0:
                com.anythink.core.common.l.k.E(owner);
                return;
            default:
                com.anythink.core.common.l.k.D(owner);
                return;
        }
    }
}
