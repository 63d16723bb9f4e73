/*
 * Tracks one Activity's frame durations with FrameMetricsAggregator and turns the aggregated
 * histogram into counts of frames slower than 16, 33 and 700 ms. startMonitoring attaches to an
 * Activity once, collectStats reads the totals, and stopMonitoring detaches and clears the
 * histogram. FrameStats.subtract lets callers compute the change between two readings.
 */
package com.aliyun.emas.apm.performance;

import android.app.Activity;
import android.util.SparseIntArray;

import androidx.core.app.FrameMetricsAggregator;

/**
 * Counts slow frames of an activity through FrameMetricsAggregator.
 */
public class FrameMonitor {

    private final FrameMetricsAggregator frameAggregator = new FrameMetricsAggregator();

    private boolean monitoring = false;

    public FrameMonitor() {
    }

    public void stopMonitoring(Activity activity) {
        if (!monitoring) {
            return;
        }
        try {
            frameAggregator.remove(activity);
        } catch (RuntimeException ignored) {
        }
        // Reset clears the accumulated histogram even when remove failed, so a later
        // startMonitoring begins from zero counts.
        frameAggregator.reset();
        monitoring = false;
    }

    public void startMonitoring(Activity activity) {
        if (!isSupported()) {
            return;
        }
        // Only start monitoring once.
        if (monitoring) {
            return;
        }
        try {
            // The monitoring flag is set only if add succeeds, so a failed attach leaves
            // collectStats returning null.
            frameAggregator.add(activity);
            monitoring = true;
        } catch (RuntimeException ignored) {
            monitoring = false;
        }
    }

    public FrameStats collectStats() {
        if (!monitoring) {
            return null;
        }

        SparseIntArray[] arr = frameAggregator.getMetrics();
        if (arr == null || arr.length <= 0) {
            return null;
        }
        // The first index of the array contains the aggregated data for the whole set
        // see FrameMetricsAggregator.getMetrics() documentation.
        SparseIntArray frameTimes = arr[0];
        if (frameTimes == null) {
            // No stats aggregated yet.
            return null;
        }

        // frameTimes contains the number of frames that took that many milliseconds.
        int over16 = 0;
        int over24 = 0;
        int over700 = 0;
        // Keys are frame durations in ms, and values are frame counts. For example, {10:50, 20:5,
        // 40:2, 800:1} gives 8 frames over 16 ms, 3 over 33 ms and 1 over 700 ms. A frame counts
        // in every band it exceeds. The second total is passed as over33Count.
        for (int i = 0; i < frameTimes.size(); i++) {
            int frameTime = frameTimes.keyAt(i);
            int numFrames = frameTimes.valueAt(i);
            if (frameTime > 16) {
                over16 += numFrames;
            }
            if (frameTime > 33) {
                over24 += numFrames;
            }
            if (frameTime > 700) {
                over700 += numFrames;
            }
        }
        return new FrameStats(over16, over24, over700);
    }

    public boolean isSupported() {
        return true;
    }

    public static class FrameStats {
        public final int over16Count;
        public final int over33Count;
        public final int over700Count;

        public FrameStats(int over16Count, int over33Count, int over700Count) {
            // Every count is clamped at zero, so a subtraction whose earlier reading exceeds the
            // later one yields 0 instead of a negative value.
            this.over16Count = Math.max(0, over16Count);
            this.over33Count = Math.max(0, over33Count);
            this.over700Count = Math.max(0, over700Count);
        }

        public FrameStats subtract(FrameStats other) {
            if (other == null) {
                return this;
            }
            // A null baseline returns this same object, and a non-null one produces a new clamped
            // difference field by field.
            return new FrameStats(this.over16Count - other.over16Count,
                    this.over33Count - other.over33Count,
                    this.over700Count - other.over700Count);
        }
    }

}
