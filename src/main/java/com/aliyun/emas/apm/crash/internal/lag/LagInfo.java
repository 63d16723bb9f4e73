/*
 * A snapshot of one lag: its wall-clock and elapsed-realtime bounds, cost and thread cost, sample
 * rate, threshold, interval, and grouped stacks. LagInfo has no setters, so Builder.build is the
 * only code here that fills its fields. Build copies the builder's current values into a new
 * instance. The builder can therefore be reused, and each build yields a separate object, although
 * all of them share whatever stacks list was set.
 */
package com.aliyun.emas.apm.crash.internal.lag;

import java.util.List;

public class LagInfo {

    private long startTime;
    private long endTime;

    /**
     * This elapsed-realtime pair sits beside the wall-clock pair. Nothing here derives one pair
     * from the other or checks that end follows start.
     */
    private long startElapsedRealtime;
    private long endElapsedRealtime;
    /**
     * Stored as given, like threadCost. Nothing computes it from the start and end fields, so
     * keeping them consistent is up to the caller.
     */
    private long cost;
    private long threadCost;
    private float sampleRate;
    private long threshold;
    private long interval;
    /**
     * 卡顿期间的堆栈快照
     */
    private List stacks;

    public long getCost() {
        return cost;
    }

    public long getEndElapsedRealtime() {
        return endElapsedRealtime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getInterval() {
        return interval;
    }

    public float getSampleRate() {
        return sampleRate;
    }

    /**
     * An unchecked conversion from the raw field. It returns the same list that was passed to
     * Builder.setStacks, or null if that was never called.
     */
    public List<GroupLagStackInfo> getStacks() {
        return stacks;
    }

    public long getStartElapsedRealtime() {
        return startElapsedRealtime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getThreadCost() {
        return threadCost;
    }

    public long getThreshold() {
        return threshold;
    }

    /**
     * Fields that are never set keep Java defaults. For example, build() with no setter calls
     * gives zero times, zero costs, a sampleRate of 0.0 and a null stacks list. Every setter
     * returns this so calls can be chained.
     */
    public static final class Builder {

        private long startTime;
        private long endTime;
        private long startElapsedRealtime;
        private long endElapsedRealtime;
        private long cost;
        private long threadCost;
        private float sampleRate;
        private long threshold;
        private long interval;
        private List stacks;

        public LagInfo build() {
            // A new LagInfo is made on each call, so setter calls made on the builder afterwards
            // do not change objects that were already built.
            LagInfo lagInfo = new LagInfo();
            lagInfo.startTime = startTime;
            lagInfo.endTime = endTime;
            lagInfo.startElapsedRealtime = startElapsedRealtime;
            lagInfo.endElapsedRealtime = endElapsedRealtime;
            lagInfo.cost = cost;
            lagInfo.threadCost = threadCost;
            lagInfo.sampleRate = sampleRate;
            lagInfo.threshold = threshold;
            lagInfo.stacks = stacks;
            lagInfo.interval = interval;
            return lagInfo;
        }

        public Builder setCost(long cost) {
            this.cost = cost;
            return this;
        }

        public Builder setEndElapsedRealtime(long endElapsedRealtime) {
            this.endElapsedRealtime = endElapsedRealtime;
            return this;
        }

        public Builder setEndTime(long endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder setInterval(long interval) {
            this.interval = interval;
            return this;
        }

        public Builder setSampleRate(float sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        /**
         * Keeps the reference without copying it, so later changes to the caller's list show
         * through every LagInfo built from it.
         */
        public Builder setStacks(List<GroupLagStackInfo> stacks) {
            this.stacks = stacks;
            return this;
        }

        public Builder setStartElapsedRealtime(long startElapsedRealtime) {
            this.startElapsedRealtime = startElapsedRealtime;
            return this;
        }

        public Builder setStartTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder setThreadCost(long threadCost) {
            this.threadCost = threadCost;
            return this;
        }

        public Builder setThreshold(long threshold) {
            this.threshold = threshold;
            return this;
        }
    }
}
