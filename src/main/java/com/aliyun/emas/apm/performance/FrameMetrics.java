package com.aliyun.emas.apm.performance;

/**
 * One page's frame statistics: the frame rate and how many frames were drawn, skipped (janky),
 * slow and frozen.
 */
public class FrameMetrics {
    public final double fps;
    public final int totalFrameCount;
    public final int skipFrameCount;
    public final int slowFrameCount;
    public final int frozenFrameCount;

    public FrameMetrics(double fps, int totalFrameCount, int skipFrameCount, int slowFrameCount, int frozenFrameCount) {
        this.fps = fps;
        this.totalFrameCount = totalFrameCount;
        this.skipFrameCount = skipFrameCount;
        this.slowFrameCount = slowFrameCount;
        this.frozenFrameCount = frozenFrameCount;
    }
}
