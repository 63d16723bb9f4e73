/*
 * Public API for timing custom spans and the custom end of app launch. It checks span names and
 * forwards them to LaunchTracker with the current wall-clock time.
 */
package com.aliyun.emas.apm.performance;

import android.text.TextUtils;

public class LaunchAnalysis {
    public static void endSpan(final String spanName) {
        if (TextUtils.isEmpty(spanName)) {
            return;
        }
        // Null, empty or longer-than-64-character names are dropped without any error or log.
        if (spanName.length() > 64) {
            return;
        }
        LaunchTracker.getInstance().endCustomSpan(spanName, System.currentTimeMillis());
    }

    public static void reportLaunchEnd() {
        LaunchTracker.getInstance().endCustomLaunch();
    }

    public static void startSpan(final String spanName) {
        if (TextUtils.isEmpty(spanName)) {
            return;
        }
        if (spanName.length() > 64) {
            return;
        }
        LaunchTracker.getInstance().startCustomSpan(spanName, System.currentTimeMillis());
    }
}
