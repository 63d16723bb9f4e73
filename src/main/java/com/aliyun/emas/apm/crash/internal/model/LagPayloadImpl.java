/*
 * Holds a lag measurement made of four long values (interval, threshold, cost and threadCost) and
 * a list of stacks, and supplies its builder. The builder keeps the longs boxed so that build()
 * can tell which were never set and report them together. stacks is optional and may stay null.
 * Equality and hashing cover all five properties.
 */
package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.Session.Event.Application.Execution.LagPayload} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class LagPayloadImpl extends CrashAnalysisReport.Session.Event.Application.Execution.LagPayload {
    /**
     * Primitive fields, so a built payload always carries all four numbers; zero is stored only
     * when a caller set zero, since an unset value fails build().
     */
    private final long interval;
    private final List<CrashAnalysisReport.Session.Event.Application.Execution.LagPayload.Stack> stacks;
    private final long threshold;
    private final long cost;
    private final long threadCost;

    /**
     * Private, so instances come only from Builder.build() after its checks.
     */
    private LagPayloadImpl(long interval, List<CrashAnalysisReport.Session.Event.Application.Execution.LagPayload.Stack> stacks, long threshold, long cost, long threadCost) {
        this.interval = interval;
        this.stacks = stacks;
        this.threshold = threshold;
        this.cost = cost;
        this.threadCost = threadCost;
    }

    @Override
    public long getInterval() {
        return interval;
    }

    @Override
    public List<CrashAnalysisReport.Session.Event.Application.Execution.LagPayload.Stack> getStacks() {
        return stacks;
    }

    @Override
    public long getThreshold() {
        return threshold;
    }

    @Override
    public long getCost() {
        return cost;
    }

    @Override
    public long getThreadCost() {
        return threadCost;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // Concrete-class test: another subclass of LagPayload with equal values is not equal.
        if (!(o instanceof LagPayloadImpl)) return false;
        LagPayloadImpl that = (LagPayloadImpl) o;
        // The four longs compare with ==, and the stacks list compares through List.equals,
        // element by element and in order.
        return interval == that.interval && Objects.equals(stacks, that.stacks) && threshold == that.threshold && cost == that.cost && threadCost == that.threadCost;
    }

    @Override
    public int hashCode() {
        // Uses the same five properties as equals, keeping the hashes of equal values equal.
        return Objects.hash(interval, stacks, threshold, cost, threadCost);
    }

    static final class Builder extends CrashAnalysisReport.Session.Event.Application.Execution.LagPayload.Builder {
        /**
         * A null value marks interval as unset; threshold, cost and threadCost use the same
         * convention, while stacks has no such requirement.
         */
        private Long interval;
        private List<CrashAnalysisReport.Session.Event.Application.Execution.LagPayload.Stack> stacks;
        private Long threshold;
        private Long cost;
        private Long threadCost;

        Builder() {
        }

        /**
         * Copying boxes the source's longs, so a builder seeded from any existing payload builds
         * without further setters.
         */
        Builder(CrashAnalysisReport.Session.Event.Application.Execution.LagPayload source) {
            this.interval = source.getInterval();
            this.stacks = source.getStacks();
            this.threshold = source.getThreshold();
            this.cost = source.getCost();
            this.threadCost = source.getThreadCost();
        }

        /**
         * Setter order does not matter, since build() reads the fields only when it is called.
         */
        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.LagPayload.Builder setStacks(List<CrashAnalysisReport.Session.Event.Application.Execution.LagPayload.Stack> stacks) {
            this.stacks = stacks;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.LagPayload.Builder setInterval(long interval) {
            this.interval = interval;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.LagPayload.Builder setThreshold(long threshold) {
            this.threshold = threshold;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.LagPayload.Builder setCost(long cost) {
            this.cost = cost;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.LagPayload.Builder setThreadCost(long threadCost) {
            this.threadCost = threadCost;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.LagPayload build() {
            // Example: setting only interval and cost and then calling build() throws
            // IllegalStateException("Missing required properties: threshold threadCost"), with
            // each name carrying its own leading space.
            StringBuilder missing = new StringBuilder();
            if (interval == null) missing.append(" interval");
            if (threshold == null) missing.append(" threshold");
            if (cost == null) missing.append(" cost");
            if (threadCost == null) missing.append(" threadCost");
            if (missing.length() > 0) throw new IllegalStateException("Missing required properties:" + missing);
            // Unboxing cannot throw here, because every boxed long passed the null checks above.
            return new LagPayloadImpl(interval, stacks, threshold, cost, threadCost);
        }
    }
}
