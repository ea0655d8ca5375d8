/*
 * On Android P and later, gives each secondary process its own WebView data directory, since
 * WebView there does not let several processes share one. The suffix is the text after the last
 * colon of the process name, so "pkg:worker" gives "worker". A name without a colon is used whole.
 * The main process keeps the default directory.
 */
package com.eldelio.client;

import android.app.Application;
import android.os.Build;
import android.webkit.WebView;

public final class EldeLioApplication extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = Application.getProcessName();
            if (processName != null) {
                String suffix = processName.equals(getPackageName()) ? null : processName;
                if (suffix != null) {
                    int colonIndex = suffix.lastIndexOf(':', suffix.length() - 1);
                    if (colonIndex != -1) {
                        suffix = suffix.substring(colonIndex + 1, suffix.length());
                    }
                    WebView.setDataDirectorySuffix(suffix);
                }
            }
        }
    }
}
