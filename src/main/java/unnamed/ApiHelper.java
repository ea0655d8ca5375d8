package unnamed;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.os.OutcomeReceiver;
import android.view.ContentInfo;
import android.view.RoundedCorner;
import android.view.WindowInsets;

/**
 * Static wrappers for framework classes added in API level 31 (RoundedCorner, ContentInfo,
 * OutcomeReceiver). Call them only on devices at that level or higher.
 */
public abstract class ApiHelper {
    public static OutcomeReceiver asOutcomeReceiver(Object obj) {
        // Unchecked cast that throws ClassCastException if obj is not an OutcomeReceiver.
        return (OutcomeReceiver) obj;
    }

    public static RoundedCorner getBottomLeftCorner(WindowInsets windowInsets) {
        // Corner positions follow RoundedCorner: 0 top-left, 1 top-right, 2 bottom-right, 3
        // bottom-left. The result is null when that corner is not rounded.
        return windowInsets.getRoundedCorner(3);
    }

    public static RoundedCorner getBottomRightCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(2);
    }

    public static RoundedCorner getTopLeftCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(0);
    }

    public static RoundedCorner getTopRightCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(1);
    }

    public static ContentInfo.Builder newContentInfoBuilder(ClipData clipData, int source) {
        return new ContentInfo.Builder(clipData, source);
    }

    public static ContentInfo.Builder newContentInfoBuilderFrom(ContentInfo contentInfo) {
        return new ContentInfo.Builder(contentInfo);
    }

    public static void noop() {
    }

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
