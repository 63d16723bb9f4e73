/*
 * Describes one process with a required boolean flag, two required ints (pid and importance), and
 * an optional processName. The Builder keeps each value in a wrapper field where null means unset.
 * build() checks the three required ones before unboxing them into a ProcessDetailsImpl. equals
 * and hashCode cover all four fields.
 */
package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.Session.Event.Application.ProcessDetails} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class ProcessDetailsImpl extends CrashAnalysisReport.Session.Event.Application.ProcessDetails {
    private final boolean defaultProcess;
    private final String processName;
    /**
     * pid and importance are stored as given; no range is checked, so zero or negative values pass
     * through.
     */
    private final int pid;
    private final int importance;

    private ProcessDetailsImpl(boolean defaultProcess, String processName, int pid, int importance) {
        this.defaultProcess = defaultProcess;
        this.processName = processName;
        this.pid = pid;
        this.importance = importance;
    }

    @Override
    public boolean isDefaultProcess() {
        return defaultProcess;
    }

    @Override
    public String getProcessName() {
        return processName;
    }

    @Override
    public int getPid() {
        return pid;
    }

    @Override
    public int getImportance() {
        return importance;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // Only another ProcessDetailsImpl can be equal; processName is compared with
        // Objects.equals so two null names match, while the flag and the ints use ==.
        if (!(o instanceof ProcessDetailsImpl)) return false;
        ProcessDetailsImpl that = (ProcessDetailsImpl) o;
        return defaultProcess == that.defaultProcess && Objects.equals(processName, that.processName) && pid == that.pid && importance == that.importance;
    }

    @Override
    public int hashCode() {
        return Objects.hash(defaultProcess, processName, pid, importance);
    }

    static final class Builder extends CrashAnalysisReport.Session.Event.Application.ProcessDetails.Builder {
        /**
         * Boolean and Integer wrappers let null mean not set; the setters take primitives, so once
         * set these can't return to null.
         */
        private Boolean defaultProcess;
        private String processName;
        private Integer pid;
        private Integer importance;

        Builder() {
        }

        /**
         * Starting from an existing value fills all four fields. The three required ones can't be
         * null because the getters return primitives, so build() then always succeeds.
         */
        Builder(CrashAnalysisReport.Session.Event.Application.ProcessDetails source) {
            this.defaultProcess = source.isDefaultProcess();
            this.processName = source.getProcessName();
            this.pid = source.getPid();
            this.importance = source.getImportance();
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.ProcessDetails.Builder setDefaultProcess(boolean defaultProcess) {
            this.defaultProcess = defaultProcess;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.ProcessDetails.Builder setProcessName(String processName) {
            this.processName = processName;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.ProcessDetails.Builder setPid(int pid) {
            this.pid = pid;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.ProcessDetails.Builder setImportance(int importance) {
            this.importance = importance;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.ProcessDetails build() {
            StringBuilder missing = new StringBuilder();
            // processName has no check, so it may be null. If, for instance, pid and importance
            // were never set, the exception message is "Missing required properties: pid
            // importance".
            if (defaultProcess == null) missing.append(" defaultProcess");
            if (pid == null) missing.append(" pid");
            if (importance == null) missing.append(" importance");
            if (missing.length() > 0) throw new IllegalStateException("Missing required properties:" + missing);
            return new ProcessDetailsImpl(defaultProcess, processName, pid, importance);
        }
    }
}
