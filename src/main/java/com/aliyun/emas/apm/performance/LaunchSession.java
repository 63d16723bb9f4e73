/*
 * Builds one launch as a LaunchEvent. App-level spans arrive through the public start/end methods,
 * Activity spans through the lifecycle callbacks, and a first-draw span from an OnDrawListener on
 * the tracked Activity's decor view. The tracked Activity is held weakly and is switched to a
 * later Activity if that one is created or restarted before any builtin onResume span exists. The
 * launch ends at first draw when custom launch end is off, or at endCustomLaunch when it is on.
 * submitLaunch lets only the first submission through, then resolves the sub-type from
 * SharedPreferences and reports on the controller's executor, if the "startup" rule is enabled and
 * sampled.
 */
package com.aliyun.emas.apm.performance;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewTreeObserver;

import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.util.AppUtils;
import com.aliyun.emas.apm.util.SampleUtils;

import java.lang.ref.WeakReference;

public class LaunchSession implements ActivityListener {

    /**
     * The event that receives every span and is finally persisted by reportLaunch.
     */
    private final LaunchEvent span;
    /**
     * Set once by recordFirstDraw. It blocks a second first-draw span and keeps watchFirstDraw
     * from attaching again.
     */
    private boolean firstDrawRecorded = false;
    /**
     * True while drawListener is registered; removeDrawListener does nothing when it is false.
     */
    private boolean drawListenerAttached = false;
    /**
     * Read and written only inside synchronized(this) in submitLaunch.
     */
    private boolean launchSubmitted = false;
    /**
     * Weak references, so this session does not keep a finished Activity or its views reachable.
     */
    private WeakReference decorViewRef;
    private WeakReference activityRef;
    private ViewTreeObserver.OnDrawListener drawListener;

    @Override
    public void onActivityPostCreated(Activity activity, long time) {
        // Watching starts at post-create. The later call in onActivityPostStarted returns early
        // once a listener is attached.
        span.endSpan("activity_onCreate", time);
        watchFirstDraw(activity);
    }

    @Override
    public void onActivityPrePaused(Activity activity, long time) {
    }

    @Override
    public void onActivityPostDestroyed(Activity activity, long time) {
        // Detaching here means no first draw can be recorded after destruction.
        removeDrawListener();
    }

    @Override
    public void onActivityPostPaused(Activity activity, long time) {
    }

    @Override
    public void onActivityPreStopped(Activity activity, long time) {
    }

    @Override
    public void onActivityPostStopped(Activity activity, long time) {
        removeDrawListener();
    }

    @Override
    public void onActivityPreDestroyed(Activity activity, long time) {
    }

    @Override
    public void onActivityPreStarted(Activity activity, long time) {
        span.startSpan("activity_onStart", time);
    }

    @Override
    public void onActivityPostStarted(Activity activity, long time) {
        span.endSpan("activity_onStart", time);
        watchFirstDraw(activity);
    }

    @Override
    public void onActivityPostResumed(Activity activity, long time) {
        // Without custom launch end, the end time provisionally moves to resume; recordFirstDraw
        // later overwrites it.
        span.endSpan("activity_onResume", time);
        PerformanceController apm = ActivityEventDispatcher.getInstance().getController();
        if (null != apm && !apm.isCustomLaunchEnd()) {
            span.setEndTime(time);
        }
    }

    @Override
    public void onActivityPostRestarted(Activity activity, long time) {
        span.endSpan("activity_onRestart", time);
    }

    public void startCustomSpan(String spanName, long startTime) {
        // Custom spans use the "custom" category. The removeSpan calls in this class target only
        // "builtin", so switching pages never drops them.
        span.startSpan(spanName, "custom", startTime);
    }

    public void endCustomSpan(String spanName, long startTime) {
        span.endSpan(spanName, "custom", startTime);
    }

    public void startAppConstructor(long startTime) {
        span.startSpan("app_constructor", startTime);
    }

    public void endAppConstructor(long endTime) {
        span.endSpan("app_constructor", endTime);
    }

    public void startAttachBaseContext(long startTime) {
        span.startSpan("app_attachBaseContext", startTime);
    }

    public void endAttachBaseContext(long endTime) {
        span.endSpan("app_attachBaseContext", endTime);
    }

    public void startAppOnCreate(long startTime) {
        span.startSpan("app_onCreate", startTime);
    }

    public void endAppOnCreate(long endTime) {
        span.endSpan("app_onCreate", endTime);
    }

    @Override
    public void onActivityPreCreated(Activity activity, long time) {
        // Sessions from the one-argument constructor have no Activity yet, so the first one
        // created becomes the tracked page.
        if (null == activityRef) {
            activityRef = new WeakReference<>(activity);
            span.setPageName(activity.getClass().getName());
        }

        // If the tracked Activity has been collected, get() returns null and no Activity matches,
        // so the else branch runs.
        if (activity == activityRef.get()) {
            span.startSpan("activity_onCreate", time);
        } else {
            // Example: a splash screen is created, then a main screen is created before the splash
            // resumes. The main screen becomes the page and the splash's builtin spans are
            // discarded. Once onResume has started, other Activities are ignored.
            if (null == span.findSpan("activity_onResume", "builtin")) {
                //目标Activity进入onResume之前又有其他Activity的onCreate被调用，
                //改为追踪后来的Activity
                activityRef = new WeakReference<>(activity);
                span.setPageName(activity.getClass().getName());
                span.removeSpan("activity_onCreate", "builtin");
                span.removeSpan("activity_onRestart", "builtin");
                span.removeSpan("activity_onStart", "builtin");
                span.removeSpan("activity_firstDraw", "builtin");

                span.startSpan("activity_onCreate", time);
                // Detaching the old decor view's listener keeps its drawing from being taken as
                // the new page's first draw.
                removeDrawListener();
            }
        }
    }

    @Override
    public void onActivityPreResumed(Activity activity, long time) {
        span.startSpan("activity_onResume", time);
    }

    @Override
    public void onActivityPreRestarted(Activity activity, long time) {
        // Same page-switching rule as onActivityPreCreated, with onRestart as the span that
        // restarts.
        if (null == activityRef) {
            activityRef = new WeakReference<>(activity);
            span.setPageName(activity.getClass().getName());
        }

        if (activity == activityRef.get()) {
            span.startSpan("activity_onRestart", time);
        } else {
            if (null == span.findSpan("activity_onResume", "builtin")) {
                //目标Activity进入onResume之前又有其他Activity的onRestart被调用，
                //改为追踪后来的Activity
                activityRef = new WeakReference<>(activity);
                span.setPageName(activity.getClass().getName());
                span.removeSpan("activity_onCreate", "builtin");
                span.removeSpan("activity_onRestart", "builtin");
                span.removeSpan("activity_onStart", "builtin");
                span.removeSpan("activity_firstDraw", "builtin");

                span.startSpan("activity_onRestart", time);
                removeDrawListener();
            }
        }

    }

    public void setLaunchType(int launchType) {
        this.span.setLaunchType(launchType);
    }

    /**
     * LaunchTracker uses this form for launch types 2 and 3, where the Activity is known at once.
     */
    public LaunchSession(long startTime, Activity activity) {
        this.span = new LaunchEvent();
        this.span.setStartTime(startTime);
        this.activityRef = new WeakReference<>(activity);
        this.span.setPageName(activity.getClass().getName());
    }

    /**
     * LaunchTracker uses this form for type 1, started from the app constructor, so the page is
     * set by the first pre-create.
     */
    public LaunchSession(long startTime) {
        this.span = new LaunchEvent();
        this.span.setStartTime(startTime);
    }

    /**
     * 记录首帧绘制 span。
     *
     * @param time 毫秒。
     */
    private void recordFirstDraw(long time) {
        // onDraw can fire on several frames before the deferred removal runs; this flag keeps only
        // the first.
        if (firstDrawRecorded) {
            return;
        }

        firstDrawRecorded = true;
        // The span has zero length and marks the moment of first draw.
        span.startSpan("activity_firstDraw", time);
        span.endSpan("activity_firstDraw", time);

        PerformanceController apm = ActivityEventDispatcher.getInstance().getController();
        // With custom launch end on, first draw only adds its span; endCustomLaunch later sets the
        // end and submits.
        if (null != apm && !apm.isCustomLaunchEnd()) {
            span.setEndTime(time);
            submitLaunch(apm);
        }
    }

    private void removeDrawListener() {
        if (!drawListenerAttached) {
            return;
        }

        // 先检查是否存在，再尝试清理
        View view = decorViewRef != null ? (View) decorViewRef.get() : null;
        if (view != null) {
            ViewTreeObserver observer = view.getViewTreeObserver();
            // 检查是否已经设置了listener，避免不必要的操作
            if (observer.isAlive() && drawListener != null) {
                observer.removeOnDrawListener(drawListener);
            }
        }

        // 无论如何都要重置状态
        drawListenerAttached = false;
        // State is reset even when the view is gone, so a later watchFirstDraw can attach anew,
        // unless first draw is already recorded.
        drawListener = null;
        if (decorViewRef != null) {
            decorViewRef.clear();
            decorViewRef = null;
        }
    }

    private void watchFirstDraw(Activity activity) {
        if (firstDrawRecorded || drawListenerAttached) {
            return;
        }

        if (null == activity.getWindow()) {
            return;
        }

        View decorView = activity.getWindow().getDecorView();
        if (decorView == null) {
            return;
        }

        ViewTreeObserver observer = decorView.getViewTreeObserver();
        // An observer that is not alive cannot accept listeners; watching is skipped and may be
        // retried on the next callback.
        if (!observer.isAlive()) {
            return;
        }


        // The flag and references are set before registering, so the listener's cleanup finds
        // decorViewRef and drawListener ready.
        drawListenerAttached = true;
        decorViewRef = new WeakReference<>(decorView);
        drawListener = new ViewTreeObserver.OnDrawListener() {
            @Override
            public void onDraw() {
                // Wall-clock milliseconds, the unit recordFirstDraw documents and the clock
                // endCustomLaunch uses.
                long timestamp = System.currentTimeMillis(); // 记录实际绘制调用时间

                // 立即记录数据
                recordFirstDraw(timestamp);

                // 使用view.post()避免在绘制过程中修改观察者
                cleanupFromDraw(LaunchSession.this);
            }
        };

        observer.addOnDrawListener(drawListener);
    }

    // 如果需要在onDraw内部清理，可以使用包级访问
    static void cleanupFromDraw(LaunchSession session) {
        session.postDrawCleanup();
    }

    private void postDrawCleanup() {
        // If the view has already been collected, nothing can run a posted task, so the cleanup
        // runs immediately.
        View view = decorViewRef != null ? (View) decorViewRef.get() : null;
        if (view != null) {
            // 使用view.post()避免在绘制过程中修改观察者
            view.post(new Runnable() {
                @Override
                public void run() {
                    removeDrawListener();
                }
            });
        } else {
            // 如果View已经不可用，直接清理
            removeDrawListener();
        }
    }

    /**
     * Only launch type 1 gets a sub-type. A stored version of null gives 1, a different stored
     * version gives 2, and the same version gives 0. Each of the first two cases also stores the
     * current version.
     */
    private void resolveLaunchType(Context context) {
        LaunchEvent launchSpan = span;
        if (launchSpan.getLaunchType() != 1) {
            return;
        }

        String versionName = AppUtils.INSTANCE.getVersionName(context);
        SharedPreferences preferences = context.getSharedPreferences("emas_apm_performance", Context.MODE_PRIVATE);
        String performanceFistLaunch = preferences.getString("performance_first_launch_version", null);
        int launchType = 0;
        if (performanceFistLaunch == null) {
            preferences.edit().putString("performance_first_launch_version", versionName).apply();
            launchType = 1;
        } else if (!performanceFistLaunch.equals(versionName)) {
            preferences.edit().putString("performance_first_launch_version", versionName).apply();
            launchType = 2;
        }

        span.setSubLaunchType(launchType);
    }

    public void finishLaunch() {
        removeDrawListener();
        PerformanceController apm = ActivityEventDispatcher.getInstance().getController();
        // Submission happens only if some end time later than the start was set. A repeat call
        // reaches submitLaunch's guard, which only removes the session from the tracker.
        if (null != apm && span.getEndTime() > span.getStartTime()) {
            submitLaunch(apm);
        }
    }

    private void submitLaunch(final PerformanceController apm) {
        synchronized (this) {
            // A second submission does not report again; it only detaches this session from the
            // tracker.
            if (launchSubmitted) {
                LaunchTracker.getInstance().removeSession(this);
                return;
            }
            launchSubmitted = true;
        }

        // resolveLaunchType and reporting run on the controller's executor rather than the calling
        // thread.
        apm.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                LaunchSession.this.resolveLaunchType(apm.getContext());
                // The custom-end flag is read at submission time and stored on the event.
                span.setCustomLaunchEnd(apm.isCustomLaunchEnd());
                reportLaunch(apm);
                // Remove the reference from the tracker.
                LaunchTracker.getInstance().removeSession(LaunchSession.this);
            }
        });

    }
    private void reportLaunch(PerformanceController apm) {
        apm
                .getSettingProvider()
                .getEventRuleAsync("startup")
                .addOnSuccessListener(apm
                                .getExecutor(), (EventRule rule) -> {
                            Logger logger = apm.getLogger();
                            if (null == rule) {
                                logger.d("cannot get rule, give up report launch");
                                return;
                            }

                            if (!rule.isEnable()) {
                                logger.d("launch is disabled, give up report");
                                return;
                            }

                            if (!SampleUtils.INSTANCE.hitSample(rule.getSampleRate())) {
                                logger.d("not hit sample, give up report launch");
                                return;
                            }

                            // Persisted through the controller's launch session together with the
                            // rule's sample rate.
                            apm.getLaunchSession().persistEvent(span, rule.getSampleRate());

                        }

                );

    }

    /**
     * The listener is removed first. Span and end time are recorded only when custom launch end is
     * on, as a zero-length "customLaunchEnd" span stamped with the current time.
     */
    public void endCustomLaunch() {
        removeDrawListener();
        PerformanceController apm = ActivityEventDispatcher.getInstance().getController();
        if (null != apm && apm.isCustomLaunchEnd()) {
            long current = System.currentTimeMillis();
            span.startSpan("customLaunchEnd", "custom", current);
            span.endSpan("customLaunchEnd", "custom", current);
            span.setEndTime(current);
            submitLaunch(apm);
        }
    }
}
