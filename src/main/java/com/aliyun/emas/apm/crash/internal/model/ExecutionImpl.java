/*
 * Holds the execution part of a crash-report event: an exception record, a list of threads, and
 * the payload objects anrPayload, lagPayload, ndkPayload and appExitInfo. It also supplies the
 * builder for it. Every property is an object reference, so build() performs no checks and creates
 * a value even when nothing was set. Equality and hashing cover all six properties.
 */
package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.Session.Event.Application.Execution} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class ExecutionImpl extends CrashAnalysisReport.Session.Event.Application.Execution {
    /**
     * None of the six fields is checked on the way in, so any of them may be null, and the
     * matching getter then returns null.
     */
    private final CrashAnalysisReport.Session.Event.Application.Execution.Exception exception;
    private final List<CrashAnalysisReport.Session.Event.Application.Execution.Thread> threads;
    private final CrashAnalysisReport.AnrPayload anrPayload;
    private final CrashAnalysisReport.Session.Event.Application.Execution.LagPayload lagPayload;
    private final CrashAnalysisReport.FilesPayload ndkPayload;
    private final CrashAnalysisReport.ApplicationExitInfo appExitInfo;

    /**
     * Private, so only Builder.build() constructs instances.
     */
    private ExecutionImpl(CrashAnalysisReport.Session.Event.Application.Execution.Exception exception, List<CrashAnalysisReport.Session.Event.Application.Execution.Thread> threads, CrashAnalysisReport.AnrPayload anrPayload, CrashAnalysisReport.Session.Event.Application.Execution.LagPayload lagPayload, CrashAnalysisReport.FilesPayload ndkPayload, CrashAnalysisReport.ApplicationExitInfo appExitInfo) {
        this.exception = exception;
        this.threads = threads;
        this.anrPayload = anrPayload;
        this.lagPayload = lagPayload;
        this.ndkPayload = ndkPayload;
        this.appExitInfo = appExitInfo;
    }

    @Override
    public CrashAnalysisReport.Session.Event.Application.Execution.Exception getException() {
        return exception;
    }

    @Override
    public List<CrashAnalysisReport.Session.Event.Application.Execution.Thread> getThreads() {
        return threads;
    }

    @Override
    public CrashAnalysisReport.AnrPayload getAnrPayload() {
        return anrPayload;
    }

    @Override
    public CrashAnalysisReport.Session.Event.Application.Execution.LagPayload getLagPayload() {
        return lagPayload;
    }

    @Override
    public CrashAnalysisReport.FilesPayload getNdkPayload() {
        return ndkPayload;
    }

    @Override
    public CrashAnalysisReport.ApplicationExitInfo getAppExitInfo() {
        return appExitInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // Concrete-class test: a different subclass of Execution with equal properties is not
        // equal to this one.
        if (!(o instanceof ExecutionImpl)) return false;
        ExecutionImpl that = (ExecutionImpl) o;
        // Delegates to each component's own equals, so nested values such as the exception and its
        // frames are compared by value where their classes do so, and two nulls match.
        return Objects.equals(exception, that.exception) && Objects.equals(threads, that.threads) && Objects.equals(anrPayload, that.anrPayload) && Objects.equals(lagPayload, that.lagPayload) && Objects.equals(ndkPayload, that.ndkPayload) && Objects.equals(appExitInfo, that.appExitInfo);
    }

    @Override
    public int hashCode() {
        // Uses the same six properties as equals, keeping the hashes of equal values equal. A
        // value whose properties are all null still hashes without error, since Objects.hash
        // accepts nulls.
        return Objects.hash(exception, threads, anrPayload, lagPayload, ndkPayload, appExitInfo);
    }

    /**
     * Setters return this builder for chaining. Unlike the exception builder, this builder has no
     * required properties.
     */
    static final class Builder extends CrashAnalysisReport.Session.Event.Application.Execution.Builder {
        private CrashAnalysisReport.Session.Event.Application.Execution.Exception exception;
        private List<CrashAnalysisReport.Session.Event.Application.Execution.Thread> threads;
        private CrashAnalysisReport.AnrPayload anrPayload;
        private CrashAnalysisReport.Session.Event.Application.Execution.LagPayload lagPayload;
        private CrashAnalysisReport.FilesPayload ndkPayload;
        private CrashAnalysisReport.ApplicationExitInfo appExitInfo;

        Builder() {
        }

        /**
         * Takes over the source's references, so the new builder and the source share the same
         * threads list and payload objects until a setter replaces one.
         */
        Builder(CrashAnalysisReport.Session.Event.Application.Execution source) {
            this.exception = source.getException();
            this.threads = source.getThreads();
            this.anrPayload = source.getAnrPayload();
            this.lagPayload = source.getLagPayload();
            this.ndkPayload = source.getNdkPayload();
            this.appExitInfo = source.getAppExitInfo();
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.Builder setException(CrashAnalysisReport.Session.Event.Application.Execution.Exception exception) {
            this.exception = exception;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.Builder setThreads(List<CrashAnalysisReport.Session.Event.Application.Execution.Thread> threads) {
            this.threads = threads;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.Builder setAnrPayload(CrashAnalysisReport.AnrPayload anrPayload) {
            this.anrPayload = anrPayload;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.Builder setLagPayload(CrashAnalysisReport.Session.Event.Application.Execution.LagPayload lagPayload) {
            this.lagPayload = lagPayload;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.Builder setNdkPayload(CrashAnalysisReport.FilesPayload ndkPayload) {
            this.ndkPayload = ndkPayload;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.Builder setAppExitInfo(CrashAnalysisReport.ApplicationExitInfo appExitInfo) {
            this.appExitInfo = appExitInfo;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution build() {
            // No required-property check here: new Builder().build() returns a value with all six
            // properties null, and two such values are equal.
            return new ExecutionImpl(exception, threads, anrPayload, lagPayload, ndkPayload, appExitInfo);
        }
    }
}
