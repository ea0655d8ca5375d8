package unnamed;

/**
 * Single-method callback that receives one value from the ad SDK.
 */
public interface ResultCallback2 {
    void onResult(com.anythink.core.common.w.r levelConfig);
}
