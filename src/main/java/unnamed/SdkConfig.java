/*
 * Mutable settings holder; all four fields start as null or false.
 */
package unnamed;

import android.content.Context;

public final class SdkConfig {
    public Context context;
    public String name;
    public boolean enabled;
    public ConfigProvider provider;

    public SdkConfig() {
    }
}
