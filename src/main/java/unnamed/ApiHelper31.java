/*
 * Thin static wrappers around platform types added in API level 31: rounded display corners read
 * from WindowInsets, ContentInfo.Builder construction and setters, and a cast to OutcomeReceiver.
 * Each method forwards straight to one platform call and the class keeps no state, so calls can
 * come in any order. A builder is made with one of the newBuilder overloads and then passed to the
 * setter helpers.
 */
package unnamed;

import android.content.ClipData;
import android.os.Bundle;
import android.os.OutcomeReceiver;
import android.view.ContentInfo;
import android.view.RoundedCorner;
import android.view.WindowInsets;

public abstract class ApiHelper31 {
    /**
     * Returns null when the display reports no rounded corner at that position, and the same holds
     * for the other three corner helpers.
     */
    public static RoundedCorner getTopLeftCorner(WindowInsets insets) {
        return insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
    }

    public static void setFlags(ContentInfo.Builder builder, int flags) {
        builder.setFlags(flags);
    }

    public static RoundedCorner getTopRightCorner(WindowInsets insets) {
        return insets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
    }

    public static RoundedCorner getBottomRightCorner(WindowInsets insets) {
        return insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT);
    }

    /**
     * A callback that is not an OutcomeReceiver throws ClassCastException here, while null passes
     * through unchanged.
     */
    public static OutcomeReceiver asOutcomeReceiver(Object callback) {
        return (OutcomeReceiver) callback;
    }

    public static ContentInfo.Builder newBuilder(ClipData clip, int source) {
        return new ContentInfo.Builder(clip, source);
    }

    public static ContentInfo.Builder newBuilder(ContentInfo existingContent) {
        return new ContentInfo.Builder(existingContent);
    }

    public static RoundedCorner getBottomLeftCorner(WindowInsets insets) {
        return insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
    }

    public static void noop() {
    }

    public static void setSource(ContentInfo.Builder builder, int source) {
        builder.setSource(source);
    }

    public static void setClip(ContentInfo.Builder builder, ClipData clip) {
        builder.setClip(clip);
    }

    public static void setLinkUri(ContentInfo.Builder builder, android.net.Uri uri) {
        builder.setLinkUri(uri);
    }

    public static void setExtras(ContentInfo.Builder builder, Bundle extras) {
        builder.setExtras(extras);
    }
}
