/*
 * Static entry points for Activity lifecycle moments. Each hook stamps the event with
 * System.currentTimeMillis at the moment it is called and forwards it to the shared
 * ActivityEventDispatcher. The caller needs no dispatcher reference and passes only the Activity.
 */
package com.aliyun.emas.apm.performance;

import android.app.Activity;

final public class ActivityInjector {

    /**
     * The timestamp is taken when this hook runs, so its accuracy depends on calling it right at
     * the lifecycle point it names.
     */
    public static void onActivityPostCreated(Activity activity) {
        // Wall-clock milliseconds are used, so durations computed from these stamps can shift if
        // the system clock is changed in between.
        ActivityEventDispatcher.getInstance().onActivityPostCreated(activity, System.currentTimeMillis());

    }

    public static void onActivityPostDestroyed(Activity activity) {
        ActivityEventDispatcher.getInstance().onActivityPostDestroyed(activity, System.currentTimeMillis());
    }

    public static void onActivityPostPaused(Activity activity) {
        ActivityEventDispatcher.getInstance().onActivityPostPaused(activity, System.currentTimeMillis());
    }

    public static void onActivityPostRestarted(Activity activity) {
        ActivityEventDispatcher.getInstance().onActivityPostRestarted(activity, System.currentTimeMillis());
    }

    public static void onActivityPostResumed(Activity activity) {
        ActivityEventDispatcher.getInstance().onActivityPostResumed(activity, System.currentTimeMillis());
    }

    public static void onActivityPostStarted(Activity activity) {
        ActivityEventDispatcher.getInstance().onActivityPostStarted(activity, System.currentTimeMillis());
    }

    public static void onActivityPostStopped(Activity activity) {
        ActivityEventDispatcher.getInstance().onActivityPostStopped(activity, System.currentTimeMillis());
    }

    /**
     * Pre-create is the earliest per-Activity hook; the pre/post pair brackets that stage so
     * listeners can time it.
     */
    public static void onActivityPreCreated(Activity activity) {
        ActivityEventDispatcher.getInstance().onActivityPreCreated(activity, System.currentTimeMillis());

    }

    public static void onActivityPreDestroyed(Activity activity) {
        ActivityEventDispatcher.getInstance().onActivityPreDestroyed(activity, System.currentTimeMillis());
    }

    public static void onActivityPrePaused(Activity activity) {
        ActivityEventDispatcher.getInstance().onActivityPrePaused(activity, System.currentTimeMillis());
    }

    public static void onActivityPreRestarted(Activity activity) {
        ActivityEventDispatcher.getInstance().onActivityPreRestarted(activity, System.currentTimeMillis());
    }

    public static void onActivityPreResumed(Activity activity) {
        ActivityEventDispatcher.getInstance().onActivityPreResumed(activity, System.currentTimeMillis());
    }

    public static void onActivityPreStarted(Activity activity) {
        ActivityEventDispatcher.getInstance().onActivityPreStarted(activity, System.currentTimeMillis());
    }

    public static void onActivityPreStopped(Activity activity) {
        ActivityEventDispatcher.getInstance().onActivityPreStopped(activity, System.currentTimeMillis());
    }
}
