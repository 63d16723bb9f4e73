/*
 * Records one process exit as a value object with a nested builder: process name, pid, reason
 * code, importance, two memory figures, a timestamp, a trace file path and a list of
 * per-architecture build id mappings. The builder keeps primitives in wrapper fields, so build()
 * can list every numeric property that was never given and refuses to construct until all six are
 * present. The name, trace path and list stay optional and may be null. Equality and hashing span
 * all nine fields, and a builder seeded from an existing value rebuilds an equal one.
 */
package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.ApplicationExitInfo} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class ApplicationExitInfoImpl extends CrashAnalysisReport.ApplicationExitInfo {
    private final String processName;
    private final int pid;
    private final int reasonCode;
    private final int importance;
    /**
     * pss and rss are stored as given, with no unit conversion or range check, so zero or negative
     * values reach the getters unchanged.
     */
    private final long pss;
    private final long rss;
    private final long timestamp;
    private final String traceFile;
    /**
     * The list is kept by reference as passed in; this class makes no copy, and equality compares
     * it through the list's own equals, element by element for standard lists.
     */
    private final List<CrashAnalysisReport.ApplicationExitInfo.BuildIdMappingForArch> buildIdMappingForArch;

    private ApplicationExitInfoImpl(String processName, int pid, int reasonCode, int importance, long pss, long rss, long timestamp, String traceFile, List<CrashAnalysisReport.ApplicationExitInfo.BuildIdMappingForArch> buildIdMappingForArch) {
        this.processName = processName;
        this.pid = pid;
        this.reasonCode = reasonCode;
        this.importance = importance;
        this.pss = pss;
        this.rss = rss;
        this.timestamp = timestamp;
        this.traceFile = traceFile;
        this.buildIdMappingForArch = buildIdMappingForArch;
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
    public int getReasonCode() {
        return reasonCode;
    }

    @Override
    public int getImportance() {
        return importance;
    }

    @Override
    public long getPss() {
        return pss;
    }

    @Override
    public long getRss() {
        return rss;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getTraceFile() {
        return traceFile;
    }

    @Override
    public List<CrashAnalysisReport.ApplicationExitInfo.BuildIdMappingForArch> getBuildIdMappingForArch() {
        return buildIdMappingForArch;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ApplicationExitInfoImpl)) return false;
        ApplicationExitInfoImpl that = (ApplicationExitInfoImpl) o;
        // Primitives compare with ==, while the name, trace path and list go through
        // Objects.equals so that two nulls match.
        return Objects.equals(processName, that.processName) && pid == that.pid && reasonCode == that.reasonCode && importance == that.importance && pss == that.pss && rss == that.rss && timestamp == that.timestamp && Objects.equals(traceFile, that.traceFile) && Objects.equals(buildIdMappingForArch, that.buildIdMappingForArch);
    }

    @Override
    public int hashCode() {
        return Objects.hash(processName, pid, reasonCode, importance, pss, rss, timestamp, traceFile, buildIdMappingForArch);
    }

    static final class Builder extends CrashAnalysisReport.ApplicationExitInfo.Builder {
        private String processName;
        /**
         * Wrapper types let null stand for "not yet set"; the six boxed numeric fields are exactly
         * the ones build() checks.
         */
        private Integer pid;
        private Integer reasonCode;
        private Integer importance;
        private Long pss;
        private Long rss;
        private Long timestamp;
        private String traceFile;
        private List<CrashAnalysisReport.ApplicationExitInfo.BuildIdMappingForArch> buildIdMappingForArch;

        Builder() {
        }

        /**
         * Each getter result is auto-boxed, so all six required numeric fields become non-null and
         * a build() straight after this constructor cannot fail the presence check.
         */
        Builder(CrashAnalysisReport.ApplicationExitInfo source) {
            this.processName = source.getProcessName();
            this.pid = source.getPid();
            this.reasonCode = source.getReasonCode();
            this.importance = source.getImportance();
            this.pss = source.getPss();
            this.rss = source.getRss();
            this.timestamp = source.getTimestamp();
            this.traceFile = source.getTraceFile();
            this.buildIdMappingForArch = source.getBuildIdMappingForArch();
        }

        @Override
        public CrashAnalysisReport.ApplicationExitInfo.Builder setProcessName(String processName) {
            this.processName = processName;
            return this;
        }

        @Override
        public CrashAnalysisReport.ApplicationExitInfo.Builder setPid(int pid) {
            this.pid = pid;
            return this;
        }

        @Override
        public CrashAnalysisReport.ApplicationExitInfo.Builder setReasonCode(int reasonCode) {
            this.reasonCode = reasonCode;
            return this;
        }

        @Override
        public CrashAnalysisReport.ApplicationExitInfo.Builder setImportance(int importance) {
            this.importance = importance;
            return this;
        }

        @Override
        public CrashAnalysisReport.ApplicationExitInfo.Builder setPss(long pss) {
            this.pss = pss;
            return this;
        }

        @Override
        public CrashAnalysisReport.ApplicationExitInfo.Builder setRss(long rss) {
            this.rss = rss;
            return this;
        }

        @Override
        public CrashAnalysisReport.ApplicationExitInfo.Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        @Override
        public CrashAnalysisReport.ApplicationExitInfo.Builder setTraceFile(String traceFile) {
            this.traceFile = traceFile;
            return this;
        }

        @Override
        public CrashAnalysisReport.ApplicationExitInfo.Builder setBuildIdMappingForArch(List<CrashAnalysisReport.ApplicationExitInfo.BuildIdMappingForArch> buildIdMappingForArch) {
            this.buildIdMappingForArch = buildIdMappingForArch;
            return this;
        }

        @Override
        public CrashAnalysisReport.ApplicationExitInfo build() {
            // Checks run in declaration order and each missing name is appended after a space;
            // with only pid and rss unset, the exception message reads "Missing required
            // properties: pid rss".
            StringBuilder missing = new StringBuilder();
            if (pid == null) missing.append(" pid");
            if (reasonCode == null) missing.append(" reasonCode");
            if (importance == null) missing.append(" importance");
            if (pss == null) missing.append(" pss");
            if (rss == null) missing.append(" rss");
            if (timestamp == null) missing.append(" timestamp");
            // Throws before construction, so a partly filled value is never returned; the builder
            // keeps its state and can be completed and built again.
            if (missing.length() > 0) throw new IllegalStateException("Missing required properties:" + missing);
            // The six wrappers are unboxed here, which is safe because the check above has ruled
            // out null for each of them.
            return new ApplicationExitInfoImpl(processName, pid, reasonCode, importance, pss, rss, timestamp, traceFile, buildIdMappingForArch);
        }
    }
}
