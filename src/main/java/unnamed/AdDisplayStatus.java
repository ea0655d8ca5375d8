/*
 * Splash ad phases that LoadedCallback and BoundMethodRef check before acting.
 */
package unnamed;

/**
 * The phases of the splash ad (JobState.status), in order.
 */
public enum AdDisplayStatus {
    LOADING,
    READY,
    SHOW_REQUESTED,
    DISPLAYED,
    FINISHED
}
