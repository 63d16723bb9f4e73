/*
 * Fans every Activity lifecycle callback out to a fixed list of trackers. It is a process-wide
 * singleton, created lazily through the holder class. Its constructor registers the launch
 * tracker, the page tracker and the callback dispatcher, in that order, and each event is
 * delivered to them in that order with the caller's timestamp. It also holds the
 * PerformanceController that PerformanceController registers on itself during initialization, so
 * trackers can reach settings, sessions and the executor.
 */
package com.aliyun.emas.apm.performance;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class ActivityEventDispatcher implements ActivityListener {
    /**
     * The JVM initialises the holder class only on the first getInstance call, so the singleton is
     * built lazily and exactly once, without explicit locking.
     */
    private static abstract class DispatcherHolder {
        private static final ActivityEventDispatcher instance = new ActivityEventDispatcher();
    }

    /**
     * Null until a PerformanceController is constructed, so lifecycle events that arrive earlier
     * see no controller. It is not volatile or synchronized.
     */
    private PerformanceController controller;
    private final List listeners = new ArrayList();

    /**
     * The list is filled only here and never changed afterwards, so iterating it needs no locking.
     * Adding a listener means adding it here, and its position decides when it hears each event.
     */
    private ActivityEventDispatcher() {
        listeners.add(LaunchTracker.getInstance());
        listeners.add(PageTracker.instance());
        listeners.add(ActivityCallbackDispatcher.getInstance());
    }

    public static ActivityEventDispatcher getInstance() {
        return DispatcherHolder.instance;
    }

    public void setController(PerformanceController controller) {
        this.controller = controller;
    }

    public PerformanceController getController() {
        return controller;
    }

    @Override
    public void onActivityPostCreated(Activity activity, long timestamp) {
        // Listeners run synchronously on the caller's thread. An exception thrown by one listener
        // propagates out of this loop, and later listeners do not receive that event. The same
        // holds for every callback below.
        for (final ActivityListener listener : (List<ActivityListener>) this.listeners) {
            listener.onActivityPostCreated(activity, timestamp);
        }
    }

    @Override
    public void onActivityPostDestroyed(Activity activity, long timestamp) {
        // Destroy events reach the trackers in registration order too, so LaunchTracker sees them
        // before PageTracker.
        for (final ActivityListener listener : (List<ActivityListener>) this.listeners) {
            listener.onActivityPostDestroyed(activity, timestamp);
        }
    }

    @Override
    public void onActivityPostPaused(Activity activity, long timestamp) {
        for (final ActivityListener listener : (List<ActivityListener>) this.listeners) {
            listener.onActivityPostPaused(activity, timestamp);
        }
    }

    @Override
    public void onActivityPostRestarted(Activity activity, long timestamp) {
        for (final ActivityListener listener : (List<ActivityListener>) this.listeners) {
            listener.onActivityPostRestarted(activity, timestamp);
        }
    }

    @Override
    public void onActivityPostResumed(Activity activity, long timestamp) {
        for (final ActivityListener listener : (List<ActivityListener>) this.listeners) {
            listener.onActivityPostResumed(activity, timestamp);
        }
    }

    @Override
    public void onActivityPostStarted(Activity activity, long timestamp) {
        for (final ActivityListener listener : (List<ActivityListener>) this.listeners) {
            listener.onActivityPostStarted(activity, timestamp);
        }
    }

    @Override
    public void onActivityPostStopped(Activity activity, long timestamp) {
        for (final ActivityListener listener : (List<ActivityListener>) this.listeners) {
            listener.onActivityPostStopped(activity, timestamp);
        }
    }

    @Override
    public void onActivityPreCreated(Activity activity, long timestamp) {
        for (final ActivityListener listener : (List<ActivityListener>) this.listeners) {
            listener.onActivityPreCreated(activity, timestamp);
        }
    }

    @Override
    public void onActivityPreDestroyed(Activity activity, long timestamp) {
        for (final ActivityListener listener : (List<ActivityListener>) this.listeners) {
            listener.onActivityPreDestroyed(activity, timestamp);
        }
    }

    @Override
    public void onActivityPrePaused(Activity activity, long timestamp) {
        for (final ActivityListener listener : (List<ActivityListener>) this.listeners) {
            listener.onActivityPrePaused(activity, timestamp);
        }
    }

    @Override
    public void onActivityPreRestarted(Activity activity, long timestamp) {
        for (final ActivityListener listener : (List<ActivityListener>) this.listeners) {
            listener.onActivityPreRestarted(activity, timestamp);
        }
    }

    @Override
    public void onActivityPreResumed(Activity activity, long timestamp) {
        for (final ActivityListener listener : (List<ActivityListener>) this.listeners) {
            listener.onActivityPreResumed(activity, timestamp);
        }
    }

    @Override
    public void onActivityPreStarted(Activity activity, long timestamp) {
        for (final ActivityListener listener : (List<ActivityListener>) this.listeners) {
            listener.onActivityPreStarted(activity, timestamp);
        }
    }

    @Override
    public void onActivityPreStopped(Activity activity, long timestamp) {
        for (final ActivityListener listener : (List<ActivityListener>) this.listeners) {
            listener.onActivityPreStopped(activity, timestamp);
        }
    }
}
