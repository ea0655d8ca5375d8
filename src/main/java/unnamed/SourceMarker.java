/*
 * Marker interface that extends SourceMarkerBase and declares no members.
 */
package unnamed;

public interface SourceMarker extends SourceMarkerBase {}
