/*
 * Records a named controller event with its timestamp as a value that can't change once built,
 * created through the nested Builder. The builder keeps timestamp as a boxed Long so that null can
 * mean never set. build() refuses to go on until timestamp is set, while name and event may stay
 * null. Equality and hash use all three fields.
 */
package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.Session.Event.Application.Controller} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class ControllerImpl extends CrashAnalysisReport.Session.Event.Application.Controller {
    private final String name;
    private final String event;
    private final long timestamp;

    private ControllerImpl(String name, String event, long timestamp) {
        this.name = name;
        this.event = event;
        this.timestamp = timestamp;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getEvent() {
        return event;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ControllerImpl)) return false;
        ControllerImpl that = (ControllerImpl) o;
        // Only ControllerImpl instances can be equal; the strings go through Objects.equals so
        // nulls match, and timestamp is compared by value with ==.
        return Objects.equals(name, that.name) && Objects.equals(event, that.event) && timestamp == that.timestamp;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, event, timestamp);
    }

    static final class Builder extends CrashAnalysisReport.Session.Event.Application.Controller.Builder {
        private String name;
        private String event;
        /**
         * Boxed so that null marks a timestamp that was never set; setTimestamp takes a primitive,
         * so once set the field can be overwritten but never cleared back to null.
         */
        private Long timestamp;

        Builder() {
        }

        Builder(CrashAnalysisReport.Session.Event.Application.Controller source) {
            this.name = source.getName();
            this.event = source.getEvent();
            // getTimestamp returns a primitive that autoboxes here, so a builder copied from an
            // existing value always has timestamp set and passes build()'s check.
            this.timestamp = source.getTimestamp();
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Controller.Builder setName(String name) {
            this.name = name;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Controller.Builder setEvent(String event) {
            this.event = event;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Controller.Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Controller build() {
            // Collects the names of unset required properties, each with a leading space; an empty
            // builder fails with "Missing required properties: timestamp".
            StringBuilder missing = new StringBuilder();
            if (timestamp == null) missing.append(" timestamp");
            if (missing.length() > 0) throw new IllegalStateException("Missing required properties:" + missing);
            // The null check above keeps the Long from throwing NullPointerException when it
            // unboxes into the constructor's long parameter.
            return new ControllerImpl(name, event, timestamp);
        }
    }
}
