/*
 * Kinds of VPN failure, each carrying a lowercase text label.
 */
package unnamed;

public enum VpnErrorType {
    FAILED("failed"),
    ESTABLISH("establish_failed"),
    REVOKED("revoked"),
    RECOVERY("recovery_required");
    
    /**
     * Fixed text for each constant, separate from the constant's name; ESTABLISH, for example,
     * carries "establish_failed".
     */
    public final String label;

    private VpnErrorType(String str) {
        this.label = str;
    }
}
