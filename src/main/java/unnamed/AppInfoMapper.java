/*
 * Maps an ApplicationInfo to one value chosen by a mode byte fixed at construction: mode 0 yields
 * the app icon rendered to PNG bytes, and any other mode yields the app's display label. Failures
 * never escape invoke. A missing or unencodable icon gives null, and a failed label lookup falls
 * back to the package name.
 */
package unnamed;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

import kotlin.jvm.functions.Function1;

public final class AppInfoMapper implements Function1 {
    public final byte mode;
	public final PackageManager packageManager;
	
    @Override
    public final Object invoke(final Object o) {
        final byte mode = this.mode;
        final PackageManager packageManager = this.packageManager;
        final ApplicationInfo applicationInfo = (ApplicationInfo) o;
        // Only 0 selects the icon branch; every other byte value, negatives included, falls to the
        // label branch.
        switch (mode) {
            default: {
                try {
                    return packageManager.getApplicationLabel(applicationInfo).toString();
                }
                catch (Exception ex) {
                    return applicationInfo.packageName;
                }
            }
            case 0: {
                byte[] iconBytes = null;
                try {
                    final Drawable applicationIcon = packageManager.getApplicationIcon(applicationInfo);
                    iconBytes = drawableToBytes(applicationIcon);
                }
                catch (Exception ex) {
                    // icon unavailable: return null
                }
                // Stays null when the icon lookup or encoding throws, so callers must accept a
                // null result.
                return iconBytes;
            }
        }
    }
    
    public AppInfoMapper(final PackageManager packageManager, final byte mode) {
        this.mode = mode;
        this.packageManager = packageManager;
    }

    /**
     * Draws the icon at its own size, at most 192 px a side (the largest launcher icon), into a
     * bitmap and encodes it as PNG. A drawable without a size is drawn at 192 px.
     */
    public static byte[] drawableToBytes(final Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            width = 192;
            height = 192;
        }
        // Only shrinks, never enlarges: a 512 by 256 icon gives scale 0.375 and becomes 192 by 96,
        // while a 48 by 48 icon keeps scale 1.
        float scale = Math.min(1f, 192f / Math.max(width, height));
        // The floor of 1 keeps createBitmap from receiving zero when a very thin side rounds down.
        width = Math.max(1, Math.round(width * scale));
        height = Math.max(1, Math.round(height * scale));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IllegalStateException("icon could not be encoded");
            }
            return out.toByteArray();
        } finally {
            bitmap.recycle();
        }
    }
}
