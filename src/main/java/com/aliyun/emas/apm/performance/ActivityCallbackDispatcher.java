/*
 * Forwards Activity lifecycle callbacks to one PageFpsMonitor per Activity. The monitor is created
 * on the pre-create callback, and each later callback for that same Activity is looked up and
 * forwarded to it. Callbacks for an Activity whose pre-create was never seen find no monitor and
 * are ignored. Keys are held weakly, so an entry can also disappear once its Activity is
 * garbage-collected. Each map call is serialized by the synchronized wrapper. A single shared
 * instance is reached through getInstance.
 */
package com.aliyun.emas.apm.performance;

import android.app.Activity;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Activity生命周期回调分发器，根据不同的Activity提供不同的ActivityCallback。
 */
public class ActivityCallbackDispatcher implements ActivityListener {

    /**
     * WeakHashMap keys are the Activities and values are the ActivityListener created for each
     * one. Because the map uses raw types, every lookup casts the value back to ActivityListener.
     */
    private final Map activityCallbacks = Collections.synchronizedMap(new WeakHashMap());

    /**
     * Returns the instance held by Holder. The JVM initializes Holder on its first use, so the
     * dispatcher is built once, on the first call.
     */
    public static ActivityCallbackDispatcher getInstance() {
        return Holder.instance;
    }

    @Override
    public void onActivityPreCreated(Activity activity, long time) {
        // A fresh monitor is made for each creation. It receives pre-create directly, before it is
        // registered, and put replaces any older monitor stored under the same Activity.
        PageFpsMonitor monitor = new PageFpsMonitor();
        monitor.onActivityPreCreated(activity, time);
        activityCallbacks.put(activity, monitor);
    }

    @Override
    public void onActivityPostCreated(Activity activity, long time) {
        // Returns null for Activities that were created before this dispatcher began receiving
        // callbacks; such Activities are skipped.
        ActivityListener listener = (ActivityListener) activityCallbacks.get(activity);
        if (null != listener) {
            listener.onActivityPostCreated(activity, time);
        }
    }

    @Override
    public void onActivityPreResumed(Activity activity, long time) {
        ActivityListener listener = (ActivityListener) activityCallbacks.get(activity);
        if (null != listener) {
            listener.onActivityPreResumed(activity, time);
        }
    }

    @Override
    public void onActivityPostResumed(Activity activity, long time) {
        ActivityListener listener = (ActivityListener) activityCallbacks.get(activity);
        if (null != listener) {
            listener.onActivityPostResumed(activity, time);
        }
    }

    @Override
    public void onActivityPreStarted(Activity activity, long time) {
        ActivityListener listener = (ActivityListener) activityCallbacks.get(activity);
        if (null != listener) {
            listener.onActivityPreStarted(activity, time);
        }
    }

    @Override
    public void onActivityPostStarted(Activity activity, long time) {
        ActivityListener listener = (ActivityListener) activityCallbacks.get(activity);
        if (null != listener) {
            listener.onActivityPostStarted(activity, time);
        }
    }

    @Override
    public void onActivityPreStopped(Activity activity, long time) {
        ActivityListener listener = (ActivityListener) activityCallbacks.get(activity);
        if (null != listener) {
            listener.onActivityPreStopped(activity, time);
        }
    }

    @Override
    public void onActivityPostStopped(Activity activity, long time) {
        ActivityListener listener = (ActivityListener) activityCallbacks.get(activity);
        if (null != listener) {
            listener.onActivityPostStopped(activity, time);
        }

    }

    @Override
    public void onActivityPreDestroyed(Activity activity, long time) {
        ActivityListener listener = (ActivityListener) activityCallbacks.get(activity);
        if (null != listener) {
            listener.onActivityPreDestroyed(activity, time);
        }
    }

    @Override
    public void onActivityPostDestroyed(Activity activity, long time) {
        ActivityListener listener = (ActivityListener) activityCallbacks.get(activity);
        if (null != listener) {
            listener.onActivityPostDestroyed(activity, time);
        }

        // The entry is removed only after forwarding, so the monitor still sees post-destroy.
        // Without this removal the entry would stay until the Activity is collected.
        activityCallbacks.remove(activity);
    }

    @Override
    public void onActivityPostPaused(Activity activity, long time) {
        ActivityListener listener = (ActivityListener) activityCallbacks.get(activity);
        if (null != listener) {
            listener.onActivityPostPaused(activity, time);
        }
    }

    @Override
    public void onActivityPrePaused(Activity activity, long time) {
        ActivityListener listener = (ActivityListener) activityCallbacks.get(activity);
        if (null != listener) {
            listener.onActivityPrePaused(activity, time);
        }
    }

    @Override
    public void onActivityPostRestarted(Activity activity, long time) {
        ActivityListener listener = (ActivityListener) activityCallbacks.get(activity);
        if (null != listener) {
            listener.onActivityPostRestarted(activity, time);
        }

    }

    @Override
    public void onActivityPreRestarted(Activity activity, long time) {
        ActivityListener listener = (ActivityListener) activityCallbacks.get(activity);
        if (null != listener) {
            listener.onActivityPreRestarted(activity, time);
        }
    }

    /**
     * Holds the lazily initialized instance; being abstract, it can never be instantiated itself.
     */
    private abstract static class Holder {
        private static final ActivityCallbackDispatcher instance = new ActivityCallbackDispatcher();
    }
}
