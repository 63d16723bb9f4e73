/*
 * Measures frame smoothness while the user scrolls an activity's page. When the activity starts or
 * resumes, it reads the display refresh rate, starts the FrameMonitor tracker, wraps the window
 * callback to see touch events and adds a scroll listener on the decor view; pause, stop and
 * destroy close any open measurement, and stop and destroy also undo these hooks. A drag beyond
 * the touch slop opens a measurement (a recorder plus a baseline of slow-frame counts), lifting
 * the finger arms an idle check, and each scroll callback pushes that check back. Once input has
 * been idle long enough, the slow-frame counts since the baseline become a PageFramesEvent, which
 * the controller's executor checks against the "page" rule and sampling before persisting it. All
 * state lives in unsynchronized fields shared by these callbacks.
 */
package com.aliyun.emas.apm.performance;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.util.SampleUtils;

import java.lang.ref.WeakReference;

/**
 * 滑动页面帧率信息缓集
 */
public class PageFpsMonitor implements ActivityListener,
        FrameCallbackTimer.FrameListener,
        TouchFlingDetector.FlingListener {
    /**
     * 视图 滑动监听器
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    /**
     * touch事件监听
     */
    private TouchCallbackWrapper touchCallback;
    /**
     * Window callback that was installed before wrapping; restoreWindowCallback puts it back only
     * if the window still holds this monitor's wrapper.
     */
    private Window.Callback originalCallback;
    /**
     * These flags stop a second wrap or a second listener registration, because both start and
     * resume install the hooks.
     */
    private boolean callbackWrapped = false;
    private boolean scrollListening = false;
    /**
     * 是否正在滑动
     */
    private boolean scrolling = false;
    /**
     * 上一次触摸
     */
    private long lastInputTime = 0;
    /**
     * fps数据追踪器
     */
    private final FrameMonitor fpsTracker = new FrameMonitor();
    /**
     * 记录标识
     */
    private boolean frameActive = false;

    /**
     * Quiet period after the last touch or scroll before a measurement is closed, and the shortest
     * measurement worth reporting, both in milliseconds.
     */
    private static final long FRAME_IDLE_CHECK_DELAY_MS = 180;
    private static final long FPS_REPORT_MIN_DURATION_MS = 120;

    /**
     * Handler on the main looper that runs the idle check; delayedCheck holds the one pending
     * runnable so that it can be cancelled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Activity名称
     */
    private String activityName;

    /**
     * Start of the open measurement, taken from the event time of the fling start; zero when no
     * measurement is open.
     */
    private long recordStartTime;

    /**
     * Set in onFlingStart and cleared in finishScrollMeasure, so it is non-null exactly while a
     * measurement is open; most methods test it first.
     */
    private FrameStatsCollector recorder;

    /**
     * Nanoseconds per frame for the current display, 1e9 divided by the refresh rate; the initial
     * 16666667 matches 60 Hz until the first read.
     */
    private long frameIntervalNanos = 16666667L;

    /**
     * 滑动开始时的屏幕刷新率
     */
    private float targetFps = 60f;

    /**
     * Latest refresh rate read; it is copied into targetFps when a measurement starts, so the
     * report uses the rate in effect at that moment.
     */
    private float refreshRate = 60f;

    private final FrameCallbackTimer frameMonitor = new FrameCallbackTimer(this);

    /**
     * Slow-frame counts taken at fling start; they are subtracted from the counts at the end of
     * the measurement.
     */
    private FrameMonitor.FrameStats frameStats;

    private Runnable delayedCheck;

    /**
     * Weak reference to the decor view that carries the scroll listener, so the listener can be
     * removed later without keeping the view alive.
     */
    private WeakReference decorViewRef;

    /**
     * Created together with the wrapper; while it is null, touch events are ignored.
     */
    private TouchFlingDetector flingDetector;

    /**
     * Each step skips work it has already done, so repeating the sequence after
     * onActivityPostStarted does not wrap or register twice.
     */
    @Override
    public void onActivityPostResumed(Activity activity, long time) {
        // Activity 的刷新率信息
        frameIntervalNanos = readRefreshRate(activity);
        // Activity └─ realtime 帧率监控
        startActivityTrack(activity);
        // Activity 的触摸事件包装器
        wrapWindowCallback(activity);
        // Activity 跟踪
        attachScrollListener(activity);

    }

    /**
     * Closes any open measurement first, while the tracker and baseline still hold data, and only
     * then removes the hooks and stops the tracker.
     */
    @Override
    public void onActivityPostStopped(Activity activity, long time) {
        finishScrollMeasure(time);
        detachScrollListener();
        restoreWindowCallback(activity);
        stopActivityTrack(activity);
    }

    @Override
    public void onActivityPreCreated(Activity activity, long time) {
        activityName = activity.getClass().getName();
    }

    /**
     * If a fling is under way, the detector calls onFlingEnd, which arms an idle check, and resets
     * itself so the next gesture starts clean; finishScrollMeasure then cancels that check and
     * closes the measurement at the pause time.
     */
    @Override
    public void onActivityPostPaused(Activity activity, long time) {
        if (flingDetector != null) {
            flingDetector.onFlingEnd(time);
        }
        finishScrollMeasure(time);
    }

    @Override
    public void onActivityPreRestarted(Activity activity, long time) {

    }

    @Override
    public void onActivityPreStarted(Activity activity, long time) {

    }

    @Override
    public void onActivityPostStarted(Activity activity, long time) {
        // Activity 的刷新率信息
        frameIntervalNanos = readRefreshRate(activity);
        // Activity └─ realtime 帧率监控
        startActivityTrack(activity);
        // Activity 的触摸事件包装器
        wrapWindowCallback(activity);
        // Activity 跟踪
        attachScrollListener(activity);
    }

    /**
     * Replaces the window callback with a wrapper that forwards every touch event to onTouchEvent,
     * and creates a fling detector that uses the device's touch slop.
     */
    private void wrapWindowCallback(Activity activity) {
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        Window.Callback callback = window.getCallback();
        if (callback == null) {
            return;
        }
        // This monitor's own wrapper is already in place.
        if (callback == touchCallback && callbackWrapped) {
            return;
        }
        // A wrapper of this type is already installed; it is adopted as it is, without building a
        // new detector or saving an original callback.
        if (callback instanceof TouchCallbackWrapper) {
            callbackWrapped = true;
            touchCallback = (TouchCallbackWrapper) callback;
            return;
        }
        // Scaled touch slop, in pixels: the distance a finger must travel before a fling starts.
        float touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop() * 1f;
        flingDetector = new TouchFlingDetector(touchSlop, this);
        originalCallback = callback;
        touchCallback = new TouchCallbackWrapper(callback, new TouchCallbackWrapper.TouchListener() {
            @Override
            public void onTouchEvent(MotionEvent event) {
                PageFpsMonitor.this.onTouchEvent(event);
            }
        });
        window.setCallback(touchCallback);
        callbackWrapped = true;
    }

    /**
     * Puts back the original callback only if nothing has replaced the wrapper in the meantime,
     * then drops all wrapper state so that a later call wraps again from scratch.
     */
    private void restoreWindowCallback(Activity activity) {
        if (!callbackWrapped) {
            return;
        }
        Window window = activity.getWindow();
        if (window != null && window.getCallback() == touchCallback) {
            window.setCallback(originalCallback);
        }
        callbackWrapped = false;
        touchCallback = null;
        originalCallback = null;
        flingDetector = null;
    }

    /**
     * Schedules one idle check, timed to fire when FRAME_IDLE_CHECK_DELAY_MS has passed since
     * lastInputTime. For example, input 50 ms ago gives a delay of 130 ms, and input 200 ms ago
     * gives max(0, -20) = 0. When it runs, the check closes the measurement if the idle time has
     * been reached, or reschedules itself if newer input has moved lastInputTime.
     */
    private void scheduleFrameCheck() {
        // Only one check may be pending at a time.
        cancelDelayedCheck();
        if (!frameActive || recorder == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        long delay = FRAME_IDLE_CHECK_DELAY_MS;
        if (lastInputTime > 0) {
            long idle = now - lastInputTime;
            delay = Math.max(0, FRAME_IDLE_CHECK_DELAY_MS - idle);
        }
        delayedCheck = new Runnable() {
            @Override
            public void run() {
                // State may have changed while the runnable was waiting.
                if (!frameActive || recorder == null) {
                    return;
                }
                long nowTime = SystemClock.uptimeMillis();
                if (nowTime - lastInputTime >= FRAME_IDLE_CHECK_DELAY_MS) {
                    finishScrollMeasure(nowTime);
                } else {
                    scheduleFrameCheck();
                }
            }
        };
        handler.postDelayed(delayedCheck, delay);
    }

    /**
     * Posts the frame timer once, and only while a measurement is open.
     */
    private void startFrameMonitor() {
        if (frameMonitor.isPosted() || recorder == null) {
            return;
        }
        frameMonitor.postFrame();
    }

    @Override
    public void onActivityPostCreated(Activity activity, long time) {

    }

    @Override
    public void onActivityPrePaused(Activity activity, long time) {

    }

    @Override
    public void onActivityPostRestarted(Activity activity, long time) {

    }

    @Override
    public void onActivityPreStopped(Activity activity, long time) {

    }

    @Override
    public void onActivityPreResumed(Activity activity, long time) {

    }

    @Override
    public void onActivityPreDestroyed(Activity activity, long time) {

    }


    @Override
    public void onActivityPostDestroyed(Activity activity, long time) {
        finishScrollMeasure(time);
        detachScrollListener();
        restoreWindowCallback(activity);
        stopActivityTrack(activity);
    }

    private void startActivityTrack(Activity activity) {
        fpsTracker.startMonitoring(activity);
    }

    /**
     * Clears the baseline and the scroll flag together with stopping the tracker.
     */
    private void stopActivityTrack(Activity activity) {
        fpsTracker.stopMonitoring(activity);
        this.frameStats = null;
        this.scrolling = false;
    }

    /**
     * Registers a scroll listener on the decor view's observer. It does nothing if it is already
     * listening on the same decor view; otherwise it first removes the listener from any previous
     * view.
     */
    private void attachScrollListener(Activity activity) {
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        View decorView = window.getDecorView();
        if (decorView == null) {
            return;
        }
        if (scrollListening && decorViewRef != null && decorViewRef.get() == decorView) {
            return;
        }
        detachScrollListener();
        ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        // A dead observer cannot take listeners.
        if (!viewTreeObserver.isAlive()) {
            return;
        }
        decorViewRef = new WeakReference(decorView);
        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                PageFpsMonitor.this.onScrolled();
            }
        };
        viewTreeObserver.addOnScrollChangedListener(scrollListener);
        scrollListening = true;
    }

    /**
     * Unregisters only when the view is still reachable and its observer is alive, but always
     * resets the state, so the next attach starts over.
     */
    private void detachScrollListener() {
        if (!scrollListening) {
            return;
        }
        View targetView = decorViewRef != null ? (View) decorViewRef.get() : null;
        if (targetView != null) {
            ViewTreeObserver viewTreeObserver = targetView.getViewTreeObserver();
            if (viewTreeObserver.isAlive() && scrollListener != null) {
                viewTreeObserver.removeOnScrollChangedListener(scrollListener);
            }
        }
        scrollListening = false;
        scrollListener = null;
        if (decorViewRef != null) {
            decorViewRef.clear();
            decorViewRef = null;
        }
    }

    /**
     * Falls back to 60 Hz when there is no display or the rate is not positive, and stores the
     * rate in refreshRate as a side effect. For example, 90 Hz gives 1e9 / 90 = 11111111 ns after
     * truncation.
     */
    private long readRefreshRate(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        float rate = display != null ? display.getRefreshRate() : 60f;
        if (rate <= 0f) {
            rate = 60f;
        }
        refreshRate = rate;
        return (long) (1E09 / rate);
    }

    /**
     * Closes the open measurement. State is reset before anything else, so a repeated call or a
     * late frame finds no recorder. The slow-frame counts are computed even when nothing is
     * reported. A report is made only if a scroll callback fired during the measurement and it
     * lasted at least FPS_REPORT_MIN_DURATION_MS; a start of 1000 and an end of 1100 give 100 ms,
     * so that measurement is dropped.
     */
    private void finishScrollMeasure(long now) {
        if (recorder == null) {
            return;
        }
        frameActive = false;
        cancelDelayedCheck();
        FrameStatsCollector active = recorder;
        long startTime = recordStartTime;
        recorder = null;
        recordStartTime = 0;
        lastInputTime = 0;
        boolean wasScrolling = scrolling;
        scrolling = false;
        // recorder is already null here, so this unposts the frame timer.
        stopFrameMonitor();

        FrameStatsCollector.FrameCounts counts = buildStats(frameStats);
        frameStats = null;
        if (!wasScrolling || now - startTime < FPS_REPORT_MIN_DURATION_MS) {
            return;
        }
        reportFrameStats(active, now, "scroll", targetFps, counts);
    }

    /**
     * Scroll callbacks count only inside an open measurement. Each one marks the measurement as a
     * real scroll and moves the idle deadline forward; before the finger lifts, frameActive is
     * false, so no check is scheduled yet.
     */
    private void onScrolled() {
        if (recorder == null) {
            return;
        }
        scrolling = true;
        lastInputTime = SystemClock.uptimeMillis();
        if (frameActive) {
            scheduleFrameCheck();
        }
    }

    /**
     * A new finger-down disarms the idle check, so the measurement stays open across consecutive
     * flings; because recorder is still set, the next onFlingStart returns early and the same
     * measurement continues.
     */
    private void onTouchEvent(MotionEvent event) {
        if (flingDetector == null) {
            return;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            frameActive = false;
            cancelDelayedCheck();
        }
        flingDetector.onTouch(action, event.getRawX(), event.getRawY(), event.getEventTime());
    }

    /**
     * Opens a measurement unless one is already open: it records the start time and the rate,
     * creates the collector with the current frame interval, takes the baseline counts and posts
     * the frame timer.
     */
    @Override
    public void onFlingStart(long timestamp) {
        if (recorder != null) {
            return;
        }
        frameActive = false;
        cancelDelayedCheck();
        lastInputTime = timestamp;
        recordStartTime = timestamp;
        targetFps = refreshRate;
        scrolling = false;
        recorder = new FrameStatsCollector(timestamp, frameIntervalNanos);
        frameStats = fpsTracker.collectStats();
        startFrameMonitor();
    }

    /**
     * Arms the idle check when the finger lifts; max keeps a scroll time that is newer than the
     * lift time.
     */
    @Override
    public void onFlingEnd(long timestamp) {
        if (recorder == null) {
            return;
        }
        frameActive = true;
        lastInputTime = Math.max(lastInputTime, timestamp);
        scheduleFrameCheck();
    }

    private void cancelDelayedCheck() {
        if (delayedCheck != null) {
            handler.removeCallbacks(delayedCheck);
            delayedCheck = null;
        }
    }

    /**
     * Builds metrics from the collector and the counts, and drops a measurement with no frames.
     * The event is assembled on the calling thread; the rule lookup and the persist step run on
     * the controller's executor. If there is no controller, the event is discarded.
     */
    private void reportFrameStats(FrameStatsCollector active, long now, String scene, float refreshRate, FrameStatsCollector.FrameCounts counts) {
        FrameMetrics metrics = active.buildMetrics(counts);
        if (metrics.totalFrameCount <= 0) {
            return;
        }
        PageFramesEvent event = new PageFramesEvent();
        event.setStartTime(active.getStartTime());
        event.setEndTime(now);
        event.setPageName(activityName);
        event.setScene(scene);
        event.setRefreshRateHz(refreshRate);
        event.setFrameMetrics(metrics);
        PerformanceController controller = ActivityEventDispatcher.getInstance().getController();
        if (controller == null) {
            return;
        }
        controller.getExecutor().execute(() -> reportPageFps(controller, event));
    }

    /**
     * Fetches the "page" rule asynchronously. The event is persisted only when a rule exists, the
     * rule is enabled and the sample draw hits; the sample rate is stored with the event.
     */
    private void reportPageFps(final PerformanceController controller, final PageFramesEvent event) {
        controller.getSettingProvider().getEventRuleAsync("page").addOnSuccessListener(controller.getExecutor(), rule -> {

            Logger logger = controller.getLogger();
            if (rule == null) {
                logger.d("cannot get rule, give up report pageFps");
                return;
            }

            if (!rule.isEnable()) {
                logger.d("pageFps is disabled, give up report");
                return;
            }

            boolean hitSample = SampleUtils.INSTANCE.hitSample(rule.getSampleRate());
            if (!hitSample) {
                logger.d("not hit sample, give up report pageFps");
                return;
            }

            controller.getPageSession().persistEvent(event, rule.getSampleRate().doubleValue());
        });
    }

    /**
     * Records one frame into the open collector, then unposts the timer if no measurement is open.
     */
    @Override
    public void onFrame(long frameTimeNanos, long frameIntervalNanos) {
        FrameStatsCollector active = recorder;
        if (active != null) {
            active.recordFrame(frameTimeNanos, frameIntervalNanos);
        }
        stopFrameMonitor();
    }

    /**
     * Returns null when the tracker has no current stats; otherwise subtracts the baseline to get
     * the over16Count, over33Count and over700Count values for the measurement alone.
     */
    private FrameStatsCollector.FrameCounts buildStats(FrameMonitor.FrameStats baseline) {
        FrameMonitor.FrameStats current = fpsTracker.collectStats();
        if (current == null) {
            return null;
        }
        FrameMonitor.FrameStats stats = current.subtract(baseline);
        return new FrameStatsCollector.FrameCounts(stats.over16Count, stats.over33Count, stats.over700Count);
    }

    /**
     * Leaves the timer posted while a measurement is open.
     */
    private void stopFrameMonitor() {
        if (frameMonitor.isPosted() && recorder == null) {
            frameMonitor.unpostFrame();
        }
    }
}
