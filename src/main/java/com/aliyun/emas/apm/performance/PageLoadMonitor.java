/*
 * Times one activity's creation, lifecycle phases and first draw as a page-load event. PageTracker
 * creates one instance per activity at pre-create, and that call creates the event, so every later
 * callback relies on pageEvent being set. Each lifecycle phase is recorded as a named span between
 * its pre and post callback, and a one-shot draw listener on the decor view sets the end time at
 * the first draw. The event is reported once, when the activity stops or is destroyed, if the
 * controller's "page" rule and sampling accept it.
 */
package com.aliyun.emas.apm.performance;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.util.SampleUtils;

import java.lang.ref.WeakReference;

public class PageLoadMonitor implements ActivityListener {

    private PageLoadEvent pageEvent;

    /**
     * The weak view reference lets detachDrawListener reach the observer later. firstDrawDone
     * makes the first draw one-shot, and reported does the same for reporting.
     */
    private ViewTreeObserver.OnDrawListener drawListener;
    private WeakReference drawViewRef;
    private boolean firstDrawDone = false;
    private boolean drawListening = false;
    private boolean reported = false;

    @Override
    public void onActivityPreCreated(Activity activity, long time) {
        pageEvent = new PageLoadEvent();
        pageEvent.setStartTime(time);
        String pageName = activity.getClass().getName();
        pageEvent.setPageName(pageName);
        pageEvent.startSpan("activity_onCreate", time);
    }

    /**
     * Attaching is tried again after start; the guard in attachDrawListener stops a second
     * registration.
     */
    @Override
    public void onActivityPostCreated(Activity activity, long time) {
        pageEvent.endSpan("activity_onCreate", time);
        attachDrawListener(activity);
    }

    @Override
    public void onActivityPreStarted(Activity activity, long time) {
        pageEvent.startSpan("activity_onStart", time);
    }

    @Override
    public void onActivityPostStarted(Activity activity, long time) {
        pageEvent.endSpan("activity_onStart", time);
        attachDrawListener(activity);
    }

    @Override
    public void onActivityPreResumed(Activity activity, long time) {
        pageEvent.startSpan("activity_onResume", time);
    }

    /**
     * If no draw has set the end time yet, the resume time is used; a later first draw overwrites
     * it.
     */
    @Override
    public void onActivityPostResumed(Activity activity, long time) {
        pageEvent.endSpan("activity_onResume", time);
        if (pageEvent.getEndTime() == 0) {
            pageEvent.setEndTime(time);
        }
    }

    @Override
    public void onActivityPrePaused(Activity activity, long time) {
        pageEvent.startSpan("activity_onPause", time);
    }

    @Override
    public void onActivityPostPaused(Activity activity, long time) {
        pageEvent.endSpan("activity_onPause", time);
    }

    @Override
    public void onActivityPreStopped(Activity activity, long time) {
        pageEvent.startSpan("activity_onStop", time);
    }

    /**
     * Both stop and destroy report, but the reported flag limits this to one event.
     */
    @Override
    public void onActivityPostStopped(Activity activity, long time) {
        pageEvent.endSpan("activity_onStop", time);
        detachDrawListener();
        reportPageLoad();
    }

    @Override
    public void onActivityPreRestarted(Activity activity, long time) {
    }

    @Override
    public void onActivityPostRestarted(Activity activity, long time) {
    }

    @Override
    public void onActivityPreDestroyed(Activity activity, long time) {
        pageEvent.startSpan("activity_onDestroy", time);
    }

    @Override
    public void onActivityPostDestroyed(Activity activity, long time) {
        pageEvent.endSpan("activity_onDestroy", time);
        detachDrawListener();
        reportPageLoad();
    }

    /**
     * Custom spans are tagged "custom" to keep them apart from the lifecycle spans.
     */
    public void startCustomSpan(Activity activity, String spanName, long startTime) {
        pageEvent.startSpan(spanName, "custom", startTime);
    }

    public void endCustomSpan(Activity activity, String spanName, long endTime) {
        pageEvent.endSpan(spanName, "custom", endTime);
    }

    /**
     * Removing an OnDrawListener from inside onDraw throws an exception, so the removal is posted
     * to the view's queue; if the view is gone, it is done at once.
     */
    private void onDrawFinished() {
        View targetView = drawViewRef != null ? (View) drawViewRef.get() : null;
        if (targetView != null) {
            targetView.post(new Runnable() {
                @Override
                public void run() {
                    detachDrawListener();
                }
            });
        } else {
            detachDrawListener();
        }
    }

    /**
     * Returns before setting reported when there is no controller, so a later stop or destroy can
     * still report. The flag is tested and set under the monitor lock, so two callers cannot both
     * get through.
     */
    private void reportPageLoad() {
        final PerformanceController controller = ActivityEventDispatcher.getInstance().getController();
        if (controller == null) {
            return;
        }
        synchronized (this) {
            if (reported) {
                return;
            }
            reported = true;
        }
        controller.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                reportPageLoadEvent(controller);
            }
        });

    }

    /**
     * Persists the event only if the "page" rule exists, is enabled and the sample draw hits.
     */
    private void reportPageLoadEvent(final PerformanceController controller) {
        controller.getSettingProvider().getEventRuleAsync("page").addOnSuccessListener(controller.getExecutor(), rule -> {

            Logger logger = controller.getLogger();
            if (rule == null) {
                logger.d("cannot get rule, give up report pageLoad");
                return;
            }

            if (!rule.isEnable()) {
                logger.d("pageLoad is disabled, give up report");
                return;
            }

            boolean hitSample = SampleUtils.INSTANCE.hitSample(rule.getSampleRate());
            if (!hitSample) {
                logger.d("not hit sample, give up report pageLoad");
                return;
            }

            controller.getPageSession().persistEvent(pageEvent, rule.getSampleRate().doubleValue());
        });
    }

    /**
     * Registers at most one draw listener, and never after the first draw; it skips silently when
     * the window, the decor view or a live observer is missing.
     */
    private void attachDrawListener(Activity activity) {
        if (firstDrawDone || drawListening) {
            return;
        }
        if (activity.getWindow() == null) {
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        if (decorView == null) {
            return;
        }
        ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            drawListening = true;
            drawViewRef = new WeakReference(decorView);
            drawListener = new ViewTreeObserver.OnDrawListener() {
                @Override
                public void onDraw() {
                    // The first-draw time is wall-clock milliseconds from
                    // System.currentTimeMillis.
                    markFirstDraw(System.currentTimeMillis());
                    onDrawFinished();
                }
            };
            viewTreeObserver.addOnDrawListener(drawListener);
        }
    }

    /**
     * Always resets the listener state, even when the view is gone or its observer is dead.
     */
    private void detachDrawListener() {
        if (!drawListening) {
            return;
        }
        View targetView = drawViewRef != null ? (View) drawViewRef.get() : null;
        if (targetView != null) {
            ViewTreeObserver viewTreeObserver = targetView.getViewTreeObserver();
            if (viewTreeObserver.isAlive() && drawListener != null) {
                viewTreeObserver.removeOnDrawListener(drawListener);
            }
        }
        drawListening = false;
        drawListener = null;
        if (drawViewRef != null) {
            drawViewRef.clear();
            drawViewRef = null;
        }
    }

    /**
     * Records the first draw as a zero-length span and as the event's end time.
     */
    private void markFirstDraw(long time) {
        if (firstDrawDone) {
            return;
        }
        firstDrawDone = true;
        pageEvent.setEndTime(time);
        pageEvent.startSpan("activity_firstDraw", time);
        pageEvent.endSpan("activity_firstDraw", time);
    }
}
