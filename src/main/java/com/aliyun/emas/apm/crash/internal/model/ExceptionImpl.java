/*
 * Holds one exception record of a crash report (language, type, reason, stack frames, an overflow
 * count, an optional cause and three flags) and supplies the builder that assembles it. A caller
 * fills a Builder through chained setters, or seeds one from an existing exception through the
 * copying constructor to change a few fields, and then calls build(). build() refuses to proceed
 * until each of the four primitive properties has been set. The built value returns exactly what
 * it was given, and equality and hashing cover all nine properties, including the nested cause.
 */
package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.Session.Event.Application.Execution.Exception} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class ExceptionImpl extends CrashAnalysisReport.Session.Event.Application.Execution.Exception {
    /**
     * The three strings, frames and causedBy are not checked by the builder, so any of them can
     * arrive here as null.
     */
    private final String language;
    private final String type;
    private final String reason;
    private final List<CrashAnalysisReport.Session.Event.Application.Execution.Thread.Frame> frames;
    private final int overflowCount;
    /**
     * Has the same model type as this class, so exception values can nest to any depth, and null
     * is accepted.
     */
    private final CrashAnalysisReport.Session.Event.Application.Execution.Exception causedBy;
    private final boolean custom;
    private final boolean quitApp;
    private final boolean urgent;

    /**
     * Private, so instances come only from Builder.build(), which has already checked and unboxed
     * the primitive arguments.
     */
    private ExceptionImpl(String language, String type, String reason, List<CrashAnalysisReport.Session.Event.Application.Execution.Thread.Frame> frames, int overflowCount, CrashAnalysisReport.Session.Event.Application.Execution.Exception causedBy, boolean custom, boolean quitApp, boolean urgent) {
        this.language = language;
        this.type = type;
        this.reason = reason;
        this.frames = frames;
        this.overflowCount = overflowCount;
        this.causedBy = causedBy;
        this.custom = custom;
        this.quitApp = quitApp;
        this.urgent = urgent;
    }

    @Override
    public String getLanguage() {
        return language;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getReason() {
        return reason;
    }

    @Override
    public List<CrashAnalysisReport.Session.Event.Application.Execution.Thread.Frame> getFrames() {
        return frames;
    }

    @Override
    public int getOverflowCount() {
        return overflowCount;
    }

    @Override
    public CrashAnalysisReport.Session.Event.Application.Execution.Exception getCausedBy() {
        return causedBy;
    }

    @Override
    public boolean getCustom() {
        return custom;
    }

    @Override
    public boolean getQuitApp() {
        return quitApp;
    }

    @Override
    public boolean getUrgent() {
        return urgent;
    }

    @Override
    public boolean equals(Object o) {
        // Same-instance shortcut that skips walking the frames list and the cause chain.
        if (o == this) return true;
        // The test is against this concrete class, so another subclass of the model type with
        // identical property values never compares equal to an ExceptionImpl.
        if (!(o instanceof ExceptionImpl)) return false;
        ExceptionImpl that = (ExceptionImpl) o;
        // Objects.equals treats two nulls as equal. When causedBy is itself an ExceptionImpl this
        // call recurses, so two values are equal only if their whole cause chains match property
        // by property.
        return Objects.equals(language, that.language) && Objects.equals(type, that.type) && Objects.equals(reason, that.reason) && Objects.equals(frames, that.frames) && overflowCount == that.overflowCount && Objects.equals(causedBy, that.causedBy) && custom == that.custom && quitApp == that.quitApp && urgent == that.urgent;
    }

    @Override
    public int hashCode() {
        // Uses the same nine properties as equals, so equal values hash alike, and the cause's
        // hashCode is folded in by recursing down the chain the same way.
        return Objects.hash(language, type, reason, frames, overflowCount, causedBy, custom, quitApp, urgent);
    }

    /**
     * Mutable; each setter returns this builder so calls can be chained. build() may be called
     * more than once, and each call creates a new value from the current fields.
     */
    static final class Builder extends CrashAnalysisReport.Session.Event.Application.Execution.Exception.Builder {
        private String language;
        private String type;
        private String reason;
        private List<CrashAnalysisReport.Session.Event.Application.Execution.Thread.Frame> frames;
        /**
         * Boxed rather than primitive so that null can mean "never set", which build() checks;
         * custom, quitApp and urgent follow the same rule.
         */
        private Integer overflowCount;
        private CrashAnalysisReport.Session.Event.Application.Execution.Exception causedBy;
        private Boolean custom;
        private Boolean quitApp;
        private Boolean urgent;

        Builder() {
        }

        /**
         * Copies every property, so a builder made from a complete value can build at once. The
         * source's primitive getters are boxed here, which is why the copied numbers and flags are
         * never null, while the frames list and the cause are taken by reference.
         */
        Builder(CrashAnalysisReport.Session.Event.Application.Execution.Exception source) {
            this.language = source.getLanguage();
            this.type = source.getType();
            this.reason = source.getReason();
            this.frames = source.getFrames();
            this.overflowCount = source.getOverflowCount();
            this.causedBy = source.getCausedBy();
            this.custom = source.getCustom();
            this.quitApp = source.getQuitApp();
            this.urgent = source.getUrgent();
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.Exception.Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.Exception.Builder setType(String type) {
            this.type = type;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.Exception.Builder setReason(String reason) {
            this.reason = reason;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.Exception.Builder setFrames(List<CrashAnalysisReport.Session.Event.Application.Execution.Thread.Frame> frames) {
            this.frames = frames;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.Exception.Builder setOverflowCount(int overflowCount) {
            this.overflowCount = overflowCount;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.Exception.Builder setCausedBy(CrashAnalysisReport.Session.Event.Application.Execution.Exception causedBy) {
            this.causedBy = causedBy;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.Exception.Builder setCustom(boolean custom) {
            this.custom = custom;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.Exception.Builder setQuitApp(boolean quitApp) {
            this.quitApp = quitApp;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.Exception.Builder setUrgent(boolean urgent) {
            this.urgent = urgent;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.Exception build() {
            // Names of unset required properties are collected, each with a leading space, so all
            // of them are reported in one exception. For example, setting only overflowCount and
            // custom gives "Missing required properties: quitApp urgent".
            StringBuilder missing = new StringBuilder();
            if (overflowCount == null) missing.append(" overflowCount");
            if (custom == null) missing.append(" custom");
            if (quitApp == null) missing.append(" quitApp");
            if (urgent == null) missing.append(" urgent");
            if (missing.length() > 0) throw new IllegalStateException("Missing required properties:" + missing);
            // Unboxing here cannot throw, since every boxed field was checked for null above.
            return new ExceptionImpl(language, type, reason, frames, overflowCount, causedBy, custom, quitApp, urgent);
        }
    }
}
