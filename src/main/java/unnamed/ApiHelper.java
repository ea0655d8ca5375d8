/*
 * Thin static wrappers over Android platform APIs for reading each rounded display corner from
 * WindowInsets and for creating and editing a ContentInfo.Builder. Each method forwards its
 * arguments to a single platform call, so callers must invoke them only on API levels that provide
 * these classes.
 */
package unnamed;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.os.OutcomeReceiver;
import android.view.ContentInfo;
import android.view.RoundedCorner;
import android.view.WindowInsets;

public abstract class ApiHelper {
    public static OutcomeReceiver asOutcomeReceiver(Object callback) {
        // Unchecked cast that throws ClassCastException if callback is not an OutcomeReceiver.
        return (OutcomeReceiver) callback;
    }

    public static RoundedCorner getBottomLeftCorner(WindowInsets windowInsets) {
        // The result is null when that corner is not rounded.
        return windowInsets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
    }

    public static RoundedCorner getBottomRightCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT);
    }

    public static RoundedCorner getTopLeftCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
    }

    public static RoundedCorner getTopRightCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
    }

    /**
     * The builder is returned unbuilt; the set helpers below edit it in place before the caller
     * builds it.
     */
    public static ContentInfo.Builder newContentInfoBuilder(ClipData clipData, int source) {
        return new ContentInfo.Builder(clipData, source);
    }

    /**
     * Starts a builder from every field of an existing ContentInfo, so that individual fields can
     * then be replaced with the setters.
     */
    public static ContentInfo.Builder newContentInfoBuilderFrom(ContentInfo contentInfo) {
        return new ContentInfo.Builder(contentInfo);
    }

    public static void noop() {
    }

    /**
     * Each setter mutates the given builder and returns nothing, so the instance passed in must be
     * the same one that is later built.
     */
    public static void setClip(ContentInfo.Builder builder, ClipData clipData) {
        builder.setClip(clipData);
    }

    public static void setExtras(ContentInfo.Builder builder, Bundle bundle) {
        builder.setExtras(bundle);
    }

    public static void setFlags(ContentInfo.Builder builder, int flags) {
        builder.setFlags(flags);
    }

    public static void setLinkUri(ContentInfo.Builder builder, Uri uri) {
        builder.setLinkUri(uri);
    }

    public static void setSource(ContentInfo.Builder builder, int source) {
        builder.setSource(source);
    }
}
