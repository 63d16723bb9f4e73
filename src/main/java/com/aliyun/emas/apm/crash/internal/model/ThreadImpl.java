/*
 * Holds one thread captured in an execution: its name, an importance number and its stack frames.
 * Equality covers all three values. The builder collects the properties and requires only
 * importance before it creates the thread, whether it starts empty or copies an existing thread.
 */
package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.Session.Event.Application.Execution.Thread} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class ThreadImpl extends CrashAnalysisReport.Session.Event.Application.Execution.Thread {
    private final String name;
    /**
     * Primitive, so a built thread always has an importance; the builder's boxed field tracks
     * whether it was set.
     */
    private final int importance;
    private final List<CrashAnalysisReport.Session.Event.Application.Execution.Thread.Frame> frames;

    /**
     * Reached only through Builder.build. The frames list is kept by reference, not copied.
     */
    private ThreadImpl(String name, int importance, List<CrashAnalysisReport.Session.Event.Application.Execution.Thread.Frame> frames) {
        this.name = name;
        this.importance = importance;
        this.frames = frames;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getImportance() {
        return importance;
    }

    @Override
    public List<CrashAnalysisReport.Session.Event.Application.Execution.Thread.Frame> getFrames() {
        return frames;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // A Thread of any other subclass is never equal to a ThreadImpl, even when its values
        // match.
        if (!(o instanceof ThreadImpl)) return false;
        ThreadImpl that = (ThreadImpl) o;
        // Comparing name and frames with Objects.equals means null values compare equal to null
        // and do not throw.
        return Objects.equals(name, that.name) && importance == that.importance && Objects.equals(frames, that.frames);
    }

    @Override
    public int hashCode() {
        // Matches equals field for field, so equal threads hash alike.
        return Objects.hash(name, importance, frames);
    }

    static final class Builder extends CrashAnalysisReport.Session.Event.Application.Execution.Thread.Builder {
        private String name;
        /**
         * null here means importance was never set; a Thread.Builder made empty must call
         * setImportance before build.
         */
        private Integer importance;
        private List<CrashAnalysisReport.Session.Event.Application.Execution.Thread.Frame> frames;

        Builder() {
        }

        Builder(CrashAnalysisReport.Session.Event.Application.Execution.Thread source) {
            this.name = source.getName();
            // The copied importance is autoboxed and so is never null, which means build after
            // copying always passes its check.
            this.importance = source.getImportance();
            this.frames = source.getFrames();
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.Thread.Builder setName(String name) {
            this.name = name;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.Thread.Builder setImportance(int importance) {
            this.importance = importance;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.Thread.Builder setFrames(List<CrashAnalysisReport.Session.Event.Application.Execution.Thread.Frame> frames) {
            this.frames = frames;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.Thread build() {
            StringBuilder missing = new StringBuilder();
            // name and frames are not checked and may reach the thread as null.
            if (importance == null) missing.append(" importance");
            if (missing.length() > 0) throw new IllegalStateException("Missing required properties:" + missing);
            // The null check above keeps this unboxing from throwing.
            return new ThreadImpl(name, importance, frames);
        }
    }
}
