/*
 * Public API for timing custom spans inside one Activity's page. It forwards valid calls to
 * PageTracker with the current wall-clock time.
 */
package com.aliyun.emas.apm.performance;

import android.app.Activity;
import android.text.TextUtils;

public class PageAnalysis {
    public static void endSpan(final Activity activity, final String spanName) {
        // A call is ignored when the Activity is null, the name is null or empty, or the name
        // exceeds 64 characters.
        if (activity == null) {
            return;
        }
        if (TextUtils.isEmpty(spanName)) {
            return;
        }
        if (spanName.length() > 64) {
            return;
        }
        PageTracker.instance().endCustomSpan(activity, spanName, System.currentTimeMillis());
    }

    public static void startSpan(final Activity activity, final String spanName) {
        if (activity == null) {
            return;
        }
        if (TextUtils.isEmpty(spanName)) {
            return;
        }
        if (spanName.length() > 64) {
            return;
        }
        PageTracker.instance().startCustomSpan(activity, spanName, System.currentTimeMillis());
    }
}
