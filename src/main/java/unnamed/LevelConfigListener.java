/*
 * A single-method callback, so a lambda can implement it.
 */
package unnamed;

/**
 * Listener that receives each level config the ad SDK publishes.
 */
public interface LevelConfigListener {
    void onResult(com.anythink.core.common.w.r levelConfig);
}
