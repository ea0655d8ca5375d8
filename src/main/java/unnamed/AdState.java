/*
 * Names the five stages an ad moves through, loading to closed.
 */
package unnamed;

public enum AdState {
	LOADING,
	SHOW_REQUESTED,
	PLAYING,
	REWARDED,
	CLOSED;
	
	private AdState() {
	}
}
