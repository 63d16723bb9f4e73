/*
 * Routes activity lifecycle callbacks to one PageLoadMonitor per activity. The monitor is created
 * and stored at pre-create, each later callback looks it up by activity and forwards to it, and
 * the entry is removed after post-destroy. Activities whose pre-create was not seen have no entry,
 * so their callbacks and custom spans are ignored. A single shared instance is reached through
 * instance().
 */
package com.aliyun.emas.apm.performance;

import android.app.Activity;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class PageTracker implements ActivityListener {

    /**
     * Keys are weak, so an entry does not keep a destroyed activity alive. synchronizedMap makes
     * each single get, put or remove atomic, but a get followed by a remove is two separate steps.
     */
    private final Map listeners = Collections.synchronizedMap(new WeakHashMap());

    @Override
    public void onActivityPostDestroyed(Activity activity, long time) {
        ActivityListener listener = (ActivityListener) listeners.get(activity);
        if (listener != null) {
            listener.onActivityPostDestroyed(activity, time);
        }
        listeners.remove(activity);
    }

    @Override
    public void onActivityPostCreated(Activity activity, long time) {
        ActivityListener listener = (ActivityListener) listeners.get(activity);
        if (listener != null) {
            listener.onActivityPostCreated(activity, time);
        }
    }

    @Override
    public void onActivityPrePaused(Activity activity, long time) {
        ActivityListener listener = (ActivityListener) listeners.get(activity);
        if (listener != null) {
            listener.onActivityPrePaused(activity, time);
        }
    }

    @Override
    public void onActivityPreRestarted(Activity activity, long time) {
        ActivityListener listener = (ActivityListener) listeners.get(activity);
        if (listener != null) {
            listener.onActivityPreRestarted(activity, time);
        }
    }

    @Override
    public void onActivityPreStarted(Activity activity, long time) {
        ActivityListener listener = (ActivityListener) listeners.get(activity);
        if (listener != null) {
            listener.onActivityPreStarted(activity, time);
        }
    }

    @Override
    public void onActivityPostResumed(Activity activity, long time) {
        ActivityListener listener = (ActivityListener) listeners.get(activity);
        if (listener != null) {
            listener.onActivityPostResumed(activity, time);
        }
    }

    @Override
    public void onActivityPostStopped(Activity activity, long time) {
        ActivityListener listener = (ActivityListener) listeners.get(activity);
        if (listener != null) {
            listener.onActivityPostStopped(activity, time);
        }
    }

    @Override
    public void onActivityPostRestarted(Activity activity, long time) {
        ActivityListener listener = (ActivityListener) listeners.get(activity);
        if (listener != null) {
            listener.onActivityPostRestarted(activity, time);
        }
    }

    @Override
    public void onActivityPreCreated(Activity activity, long time) {
        ActivityListener listener = new PageLoadMonitor();
        listener.onActivityPreCreated(activity, time);
        listeners.put(activity, listener);
    }

    @Override
    public void onActivityPostPaused(Activity activity, long time) {
        ActivityListener listener = (ActivityListener) listeners.get(activity);
        if (listener != null) {
            listener.onActivityPostPaused(activity, time);
        }
    }

    @Override
    public void onActivityPostStarted(Activity activity, long time) {
        ActivityListener listener = (ActivityListener) listeners.get(activity);
        if (listener != null) {
            listener.onActivityPostStarted(activity, time);
        }
    }

    @Override
    public void onActivityPreStopped(Activity activity, long time) {
        ActivityListener listener = (ActivityListener) listeners.get(activity);
        if (listener != null) {
            listener.onActivityPreStopped(activity, time);
        }
    }

    @Override
    public void onActivityPreResumed(Activity activity, long time) {
        ActivityListener listener = (ActivityListener) listeners.get(activity);
        if (listener != null) {
            listener.onActivityPreResumed(activity, time);
        }
    }

    @Override
    public void onActivityPreDestroyed(Activity activity, long time) {
        ActivityListener listener = (ActivityListener) listeners.get(activity);
        if (listener != null) {
            listener.onActivityPreDestroyed(activity, time);
        }
    }

    /**
     * The cast holds because only PageLoadMonitor instances are ever stored.
     */
    public void startCustomSpan(Activity activity, String spanName, long startTime) {
        PageLoadMonitor listener = (PageLoadMonitor) listeners.get(activity);
        if (listener != null) {
            listener.startCustomSpan(activity, spanName, startTime);
        }
    }

    public void endCustomSpan(Activity activity, String spanName, long endTime) {
        PageLoadMonitor listener = (PageLoadMonitor) listeners.get(activity);
        if (listener != null) {
            listener.endCustomSpan(activity, spanName, endTime);
        }
    }

    /**
     * Holder class: the instance is built on the first call to instance(), and class
     * initialisation guarantees there is only one.
     */
    private static abstract class SingletonHolder {
        private static final PageTracker INSTANCE = new PageTracker();
    }

    public static PageTracker instance() {
        return SingletonHolder.INSTANCE;
    }

}
