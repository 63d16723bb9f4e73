/*
 * Holds one node of a lag stack: its frames, its child stacks and a count. Equality covers all
 * three values. The builder gathers the properties in any order and checks only the count before
 * it creates the node. A builder can start empty, or from an existing stack to change a few
 * properties.
 */
package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.Session.Event.Application.Execution.LagPayload.Stack} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class StackImpl extends CrashAnalysisReport.Session.Event.Application.Execution.LagPayload.Stack {
    private final List<CrashAnalysisReport.Session.Event.Application.Execution.Thread.Frame> frames;
    private final List<CrashAnalysisReport.Session.Event.Application.Execution.LagPayload.Stack> subStacks;
    /**
     * Being primitive, a built stack always has a count; whether the count has been set is tracked
     * only in the builder.
     */
    private final long count;

    /**
     * Only Builder.build calls this. The lists are stored without copying, so later changes to a
     * caller's list show through this stack.
     */
    private StackImpl(List<CrashAnalysisReport.Session.Event.Application.Execution.Thread.Frame> frames, List<CrashAnalysisReport.Session.Event.Application.Execution.LagPayload.Stack> subStacks, long count) {
        this.frames = frames;
        this.subStacks = subStacks;
        this.count = count;
    }

    @Override
    public List<CrashAnalysisReport.Session.Event.Application.Execution.Thread.Frame> getFrames() {
        return frames;
    }

    @Override
    public List<CrashAnalysisReport.Session.Event.Application.Execution.LagPayload.Stack> getSubStacks() {
        return subStacks;
    }

    @Override
    public long getCount() {
        return count;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // Only StackImpl instances can be equal, so another Stack subclass holding the same values
        // still compares unequal.
        if (!(o instanceof StackImpl)) return false;
        StackImpl that = (StackImpl) o;
        // Objects.equals makes two null lists equal; non-null lists compare element by element, in
        // order.
        return Objects.equals(frames, that.frames) && Objects.equals(subStacks, that.subStacks) && count == that.count;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal stacks always hash alike; count is boxed
        // to a Long here.
        return Objects.hash(frames, subStacks, count);
    }

    static final class Builder extends CrashAnalysisReport.Session.Event.Application.Execution.LagPayload.Stack.Builder {
        private List<CrashAnalysisReport.Session.Event.Application.Execution.Thread.Frame> frames;
        private List<CrashAnalysisReport.Session.Event.Application.Execution.LagPayload.Stack> subStacks;
        /**
         * Boxed so that null can mean "never set", which build reports as missing.
         */
        private Long count;

        Builder() {
        }

        Builder(CrashAnalysisReport.Session.Event.Application.Execution.LagPayload.Stack source) {
            this.frames = source.getFrames();
            this.subStacks = source.getSubStacks();
            // getCount returns a primitive, so a builder copied from a source always has a count
            // and its build cannot fail for that reason; the lists are shared with the source.
            this.count = source.getCount();
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.LagPayload.Stack.Builder setFrames(List<CrashAnalysisReport.Session.Event.Application.Execution.Thread.Frame> frames) {
            this.frames = frames;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.LagPayload.Stack.Builder setSubStacks(List<CrashAnalysisReport.Session.Event.Application.Execution.LagPayload.Stack> subStacks) {
            this.subStacks = subStacks;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.LagPayload.Stack.Builder setCount(long count) {
            this.count = count;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.LagPayload.Stack build() {
            StringBuilder missing = new StringBuilder();
            // Only count is checked; frames and subStacks may still be null and are passed on as
            // null. Each missing name gets a leading space, so the message reads "Missing required
            // properties: count".
            if (count == null) missing.append(" count");
            if (missing.length() > 0) throw new IllegalStateException("Missing required properties:" + missing);
            // Unboxing count cannot throw here because the null case was rejected just above.
            return new StackImpl(frames, subStacks, count);
        }
    }
}
