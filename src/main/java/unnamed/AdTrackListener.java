/*
 * Callback contract for ad load and show events given by name and detail, and for tracking results
 * or failures carrying a type code and a time.
 */
package unnamed;

import com.anythink.core.api.AdError;

public interface AdTrackListener {
    void onLoadEvent(String name, String detail);

    void onShowEvent(String name, String detail);

    void onTracked(int type, Object first, Object second, long time);

    void onTrackFailed(int type, String message, AdError adError, long time);
}
