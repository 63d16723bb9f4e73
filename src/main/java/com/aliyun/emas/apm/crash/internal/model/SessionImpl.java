/*
 * Holds one session: a required start time and crashed flag, an optional end time, and optional
 * events, identifier and log. toBuilder() seeds a Builder from the current value, so a caller can
 * change some properties and build a new session while this one stays as it was. build() checks
 * the two required properties before unboxing them. Equality and hashing cover all six properties,
 * with the events list compared element by element.
 */
package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.Session} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class SessionImpl extends CrashAnalysisReport.Session {
    private final long startedAt;
    /**
     * Unlike startedAt, endedAt is a Long both here and in the builder, so null is a valid stored
     * value rather than a sign of being unset, and build() never requires it.
     */
    private final Long endedAt;
    private final boolean crashed;
    /**
     * The events list is stored as received, not copied, so a session made through toBuilder()
     * shares the list with the session it came from unless setEvents supplies a new one.
     */
    private final List<CrashAnalysisReport.Session.Event> events;
    private final String identifier;
    private final CrashAnalysisReport.Session.Log log;

    private SessionImpl(long startedAt, Long endedAt, boolean crashed, List<CrashAnalysisReport.Session.Event> events, String identifier, CrashAnalysisReport.Session.Log log) {
        this.startedAt = startedAt;
        this.endedAt = endedAt;
        this.crashed = crashed;
        this.events = events;
        this.identifier = identifier;
        this.log = log;
    }

    @Override
    public long getStartedAt() {
        return startedAt;
    }

    @Override
    public Long getEndedAt() {
        return endedAt;
    }

    @Override
    public boolean isCrashed() {
        return crashed;
    }

    @Override
    public List<CrashAnalysisReport.Session.Event> getEvents() {
        return events;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public CrashAnalysisReport.Session.Log getLog() {
        return log;
    }

    @Override
    public CrashAnalysisReport.Session.Builder toBuilder() {
        // Builder(this) copies every field, so for instance toBuilder().setCrashed(true).build()
        // gives a session equal to this one except for crashed.
        return new Builder(this);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof SessionImpl)) return false;
        SessionImpl that = (SessionImpl) o;
        // endedAt, events, identifier and log use Objects.equals because they may be null; events
        // compare in list order, and log compares through the log's own equals.
        return startedAt == that.startedAt && Objects.equals(endedAt, that.endedAt) && crashed == that.crashed && Objects.equals(events, that.events) && Objects.equals(identifier, that.identifier) && Objects.equals(log, that.log);
    }

    @Override
    public int hashCode() {
        return Objects.hash(startedAt, endedAt, crashed, events, identifier, log);
    }

    static final class Builder extends CrashAnalysisReport.Session.Builder {
        /**
         * startedAt and crashed are wrappers only to track whether they were set; endedAt is a
         * wrapper because the property itself is nullable.
         */
        private Long startedAt;
        private Long endedAt;
        private Boolean crashed;
        private List<CrashAnalysisReport.Session.Event> events;
        private String identifier;
        private CrashAnalysisReport.Session.Log log;

        Builder() {
        }

        Builder(CrashAnalysisReport.Session source) {
            this.startedAt = source.getStartedAt();
            this.endedAt = source.getEndedAt();
            this.crashed = source.isCrashed();
            this.events = source.getEvents();
            this.identifier = source.getIdentifier();
            this.log = source.getLog();
        }

        @Override
        public CrashAnalysisReport.Session.Builder setStartedAt(long startedAt) {
            this.startedAt = startedAt;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Builder setEndedAt(Long endedAt) {
            this.endedAt = endedAt;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Builder setCrashed(boolean crashed) {
            this.crashed = crashed;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Builder setEvents(List<CrashAnalysisReport.Session.Event> events) {
            this.events = events;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Builder setLog(CrashAnalysisReport.Session.Log log) {
            this.log = log;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session build() {
            StringBuilder missing = new StringBuilder();
            // Only startedAt and crashed are checked; with both unset, the message is "Missing
            // required properties: startedAt crashed".
            if (startedAt == null) missing.append(" startedAt");
            if (crashed == null) missing.append(" crashed");
            if (missing.length() > 0) throw new IllegalStateException("Missing required properties:" + missing);
            return new SessionImpl(startedAt, endedAt, crashed, events, identifier, log);
        }
    }
}
