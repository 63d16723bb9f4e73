/*
 * Receives the Activity lifecycle, before and after each of seven stages (created, started,
 * resumed, paused, stopped, restarted, destroyed), each event carrying a millisecond timestamp.
 * The dispatcher and the trackers implement it.
 */
package com.aliyun.emas.apm.performance;

import android.app.Activity;

public interface ActivityListener {
    /**
     * In the shown callers the timestamp is System.currentTimeMillis taken when the hook fired,
     * not when the listener runs.
     */
    void onActivityPostCreated(Activity activity, long timestamp);

    void onActivityPostDestroyed(Activity activity, long timestamp);

    void onActivityPostPaused(Activity activity, long timestamp);

    void onActivityPostRestarted(Activity activity, long timestamp);

    void onActivityPostResumed(Activity activity, long timestamp);

    void onActivityPostStarted(Activity activity, long timestamp);

    void onActivityPostStopped(Activity activity, long timestamp);

    void onActivityPreCreated(Activity activity, long timestamp);

    void onActivityPreDestroyed(Activity activity, long timestamp);

    void onActivityPrePaused(Activity activity, long timestamp);

    void onActivityPreRestarted(Activity activity, long timestamp);

    void onActivityPreResumed(Activity activity, long timestamp);

    void onActivityPreStarted(Activity activity, long timestamp);

    void onActivityPreStopped(Activity activity, long timestamp);
}
