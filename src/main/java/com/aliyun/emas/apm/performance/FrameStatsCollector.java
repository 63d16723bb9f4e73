/*
 * Accumulates frame durations for one page and turns them into a FrameMetrics snapshot.
 * recordFrame counts and sums each positive duration and buckets it by nanosecond thresholds.
 * buildMetrics derives fps from count over total duration, scales it to a 60 Hz equivalent, caps
 * it at 60 and rounds it to two decimals. Externally supplied counts can replace the locally
 * counted buckets.
 */
package com.aliyun.emas.apm.performance;

/**
 * 页面帧统计采集器：累积帧样本并计算指标。
 *
 * <h3>FPS 计算公式</h3>
 * FPS = 总帧数 / 总时间(s) × 刷新率换算系数
 *
 * 刷新率换算系数：刷屏频率转换为 60 Hz 时帧率应该是多少。
 * 例如 120Hz 在 60Hz 下的帧率 = 原帧率 × 60/120。
 *
 * FPS 不超过 60。
 */
public class FrameStatsCollector {

    private final long startTime;
    private final double refreshScale;

    private int frameCount = 0;
    private int jankCount = 0;
    private int slowCount = 0;
    private int frozenCount = 0;
    private long totalDuration = 0;

    public FrameStatsCollector(long startTime, long frameIntervalNanos) {
        this.startTime = startTime;

        // An interval of 8,333,333 ns gives about 120 Hz. A non-positive interval gives 0.
        double refreshRate = (frameIntervalNanos > 0)
                ? (1_000_000_000.0 / frameIntervalNanos) : 0.0;

        // 120 Hz gives a scale of 60/120 = 0.5. Rates of 0 or within 0.01 of 60 use exactly 1.0.
        this.refreshScale = (refreshRate <= 0 || Math.abs(refreshRate - 60.0) < 0.01)
                ? 1.0
                : 60.0 / refreshRate;
    }

    /** @return 页面采集开始时间 */
    public long getStartTime() {
        return startTime;
    }

    /** 录制一帧，积累帧数、帧间隔总和，并统计卡顿/慢帧/卡死 */
    public void recordFrame(long timestamp, long frameDuration) {
        // Non-positive durations are neither counted nor added to totalDuration.
        if (frameDuration > 0) {
            frameCount++;
            totalDuration += frameDuration;

            // The checks are independent. An 800 ms frame exceeds 16.67 ms, 33.33 ms and 700 ms,
            // so it increments all three counters.
            if (frameDuration > 16_666_667L) {
                jankCount++;
            }
            if (frameDuration > 33_333_334L) {
                slowCount++;
            }
            if (frameDuration > 700 * 1_000_000L) {
                frozenCount++;
            }
        }
    }

    /** 构建指标快照，根据刷新率换算帧率 */
    public FrameMetrics buildMetrics(FrameCounts modernCounts) {
        double fps = 0;
        if (frameCount > 0 && totalDuration > 0) {
            // For example, 240 frames summing to 2,000,000,000 ns give 120 raw. Multiplied by a
            // 0.5 scale, that becomes 60.
            double rawFps = (double) frameCount * 1_000_000_000.0 / totalDuration;
            fps = Math.min(rawFps * refreshScale, 60.0);
        }

        // 优先使用传入的帧统计，否则用自定义统计
        int jank = (modernCounts != null) ? modernCounts.jankCount : jankCount;
        int slow = (modernCounts != null) ? modernCounts.slowCount : slowCount;
        int frozen = (modernCounts != null) ? modernCounts.frozenCount : frozenCount;

        // jank, slow and frozen come from modernCounts when it is non-null. fps and the frame
        // count always come from this collector.
        return new FrameMetrics(roundToTwoDecimals(fps), frameCount, jank, slow, frozen);
    }

    /** 外部提供的帧统计，各计数不小于 0。 */
    public static class FrameCounts {
        public final int jankCount;
        public final int slowCount;
        public final int frozenCount;

        public FrameCounts(int jankCount, int slowCount, int frozenCount) {
            // Negative inputs are clamped to 0.
            this.jankCount = Math.max(0, jankCount);
            this.slowCount = Math.max(0, slowCount);
            this.frozenCount = Math.max(0, frozenCount);
        }
    }

    private static double roundToTwoDecimals(double value) {
        // For example, 59.996 becomes 5999.6, which rounds to 6000 and gives 60.0.
        return Math.round(value * 100.0) / 100.0;
    }
}
