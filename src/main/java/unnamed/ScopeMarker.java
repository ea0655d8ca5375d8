/*
 * Marker interface that extends ScopeMarkerBase and declares no members.
 */
package unnamed;

public interface ScopeMarker extends ScopeMarkerBase {}
