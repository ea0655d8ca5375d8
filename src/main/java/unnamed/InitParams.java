/*
 * Mutable holder of setup values: a context, a name, an enabled flag and a context holder.
 */
package unnamed;

import android.content.Context;

public final class InitParams {
    public Context context;
    public String name;
    public boolean enabled;
    public ContextHolder handler;
}
