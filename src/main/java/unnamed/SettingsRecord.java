/*
 * A mutable holder for an enabled flag plus title, subtitle and url strings.
 */
package unnamed;

public final class SettingsRecord {
    public boolean enabled;
    public String subtitle;
    public String title;
    public String url;
}
