/*
 * Builds the splash screen in code. It is a scroll view with a 20 dp padding around a centered
 * vertical column. The column holds the brand icon decoded from the Flutter assets, the app name
 * as a heading, an indeterminate progress spinner and a status line. Each child carries a string
 * tag. The constructor throws IOException if the asset cannot be opened and
 * IllegalArgumentException if it cannot be decoded.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.eldelio.app.R;
import com.eldelio.client.MainActivity;

import java.io.IOException;
import java.io.InputStream;

public final class SplashView extends ScrollView {
    public SplashView(MainActivity activityFactory) throws IOException {
        super(activityFactory);
        // Stretching the column to the viewport height lets its center gravity center short
        // content; taller content still scrolls.
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
        setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20));
        setBackgroundColor(activityFactory.getColor(R.color.splash_background));

        LinearLayout linearLayout = new LinearLayout(activityFactory);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);

        ImageView iconView = new ImageView(activityFactory);
        iconView.setTag("splash-loading-brand");
        // The icon is decorative and is skipped by accessibility services, and so is the spinner.
        iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        GradientDrawable iconBackground = new GradientDrawable();
        iconBackground.setColor(activityFactory.getColor(R.color.ic_launcher_background));
        // The corners are 24% of the 72 dp icon size, for example 198 px at density 2.75 gives a
        // radius of 47.52 px.
        iconBackground.setCornerRadius(dpToPx(72) * 0.24F);
        iconView.setBackground(iconBackground);
        iconView.setClipToOutline(true);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at the file's own pixel size, with no density scaling.
        options.inScaled = false;
        // Icons of 216 px or less decode at half resolution, for example 72 dp at density 2.75 is
        // 198 px, which gives a sample size of 2.
        options.inSampleSize = dpToPx(72) > 216 ? 1 : 2;
        // try-with-resources closes the asset stream even when decoding fails and the exception is
        // thrown.
        try (InputStream inputStream = activityFactory.getAssets().open("flutter_assets/assets/branding/eldelio_brand_source.png")) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            if (bitmap == null) {
                throw new IllegalArgumentException("Unable to decode the bundled Demo brand artwork");
            }
            iconView.setImageBitmap(bitmap);
        }
        linearLayout.addView(iconView, new LinearLayout.LayoutParams(dpToPx(72), dpToPx(72)));

        TextView wordmarkView = new TextView(activityFactory);
        wordmarkView.setTag("splash-loading-wordmark");
        wordmarkView.setText(activityFactory.getString(R.string.app_name));
        wordmarkView.setTextColor(activityFactory.getColor(R.color.splash_ink));
        // The name is sized in dip, so it ignores the user's font scale; the status line below
        // uses sp, which follows it.
        wordmarkView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32.0F);
        wordmarkView.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        wordmarkView.setIncludeFontPadding(false);
        wordmarkView.setGravity(Gravity.CENTER);
        // The heading flag is only set on API 28 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            UiCompat.setHeadingAccessibility(wordmarkView);
        }
        LinearLayout.LayoutParams wordmarkParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        wordmarkParams.topMargin = dpToPx(20);
        linearLayout.addView(wordmarkView, wordmarkParams);

        ProgressBar progressBar = new ProgressBar(activityFactory);
        progressBar.setTag("splash-loading-progress");
        progressBar.setIndeterminate(true);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(activityFactory.getColor(R.color.splash_accent)));
        progressBar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dpToPx(28), dpToPx(28));
        progressParams.topMargin = dpToPx(32);
        linearLayout.addView(progressBar, progressParams);

        TextView statusView = new TextView(activityFactory);
        statusView.setTag("splash-loading-status");
        statusView.setText(activityFactory.getString(R.string.splash_loading_status));
        statusView.setTextColor(activityFactory.getColor(R.color.splash_muted));
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
        statusView.setIncludeFontPadding(false);
        statusView.setGravity(Gravity.CENTER);
        // Accessibility services announce changes to this text politely, without interrupting.
        statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        statusParams.topMargin = dpToPx(16);
        linearLayout.addView(statusView, statusParams);

        addView(linearLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
    }

    /**
     * Rounds to the nearest pixel; for example, 20 dp at density 2.75 gives 55 px. A NaN result
     * throws IllegalArgumentException.
     */
    public final int dpToPx(int value) {
        float px = value * getResources().getDisplayMetrics().density;
        if (!Float.isNaN(px)) {
            return Math.round(px);
        }
        Preconditions.throwIllegalArgument("Cannot round NaN value.");
        return 0;
    }
}
