package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.AnrPayload} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class AnrPayloadImpl extends CrashAnalysisReport.AnrPayload {
    private final String traceFile;

    private AnrPayloadImpl(String traceFile) {
        this.traceFile = traceFile;
    }

    @Override
    public String getTraceFile() {
        return traceFile;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof AnrPayloadImpl)) return false;
        AnrPayloadImpl that = (AnrPayloadImpl) o;
        return Objects.equals(traceFile, that.traceFile);
    }

    @Override
    public int hashCode() {
        return Objects.hash(traceFile);
    }

    static final class Builder extends CrashAnalysisReport.AnrPayload.Builder {
        private String traceFile;

        Builder() {
        }

        Builder(CrashAnalysisReport.AnrPayload source) {
            this.traceFile = source.getTraceFile();
        }

        @Override
        public CrashAnalysisReport.AnrPayload.Builder setTraceFile(String traceFile) {
            this.traceFile = traceFile;
            return this;
        }

        @Override
        public CrashAnalysisReport.AnrPayload build() {
            return new AnrPayloadImpl(traceFile);
        }
    }
}
