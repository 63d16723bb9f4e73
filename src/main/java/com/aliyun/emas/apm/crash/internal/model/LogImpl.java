package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.Session.Log} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class LogImpl extends CrashAnalysisReport.Session.Log {
    private final String content;

    private LogImpl(String content) {
        this.content = content;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof LogImpl)) return false;
        LogImpl that = (LogImpl) o;
        return Objects.equals(content, that.content);
    }

    @Override
    public int hashCode() {
        return Objects.hash(content);
    }

    static final class Builder extends CrashAnalysisReport.Session.Log.Builder {
        private String content;

        Builder() {
        }

        Builder(CrashAnalysisReport.Session.Log source) {
            this.content = source.getContent();
        }

        @Override
        public CrashAnalysisReport.Session.Log.Builder setContent(String content) {
            this.content = content;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Log build() {
            return new LogImpl(content);
        }
    }
}
