/*
 * Pairs a target string with a name string for a crash-report event and supplies a builder for it.
 * build() checks neither field, so both may be null, and equality and hashing use both.
 */
package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.Session.Event.FileDescriptor} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class FileDescriptorImpl extends CrashAnalysisReport.Session.Event.FileDescriptor {
    private final String target;
    private final String name;

    private FileDescriptorImpl(String target, String name) {
        this.target = target;
        this.name = name;
    }

    @Override
    public String getTarget() {
        return target;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // Only another FileDescriptorImpl can be equal, even if a different subclass holds the
        // same target and name.
        if (!(o instanceof FileDescriptorImpl)) return false;
        FileDescriptorImpl that = (FileDescriptorImpl) o;
        // Objects.equals lets two descriptors with null targets and equal names compare equal.
        return Objects.equals(target, that.target) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(target, name);
    }

    static final class Builder extends CrashAnalysisReport.Session.Event.FileDescriptor.Builder {
        private String target;
        private String name;

        Builder() {
        }

        /**
         * Copies both strings from any FileDescriptor, so a builder seeded this way can build
         * immediately or after changing one field.
         */
        Builder(CrashAnalysisReport.Session.Event.FileDescriptor source) {
            this.target = source.getTarget();
            this.name = source.getName();
        }

        @Override
        public CrashAnalysisReport.Session.Event.FileDescriptor.Builder setTarget(String target) {
            this.target = target;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.FileDescriptor.Builder setName(String name) {
            this.name = name;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.FileDescriptor build() {
            return new FileDescriptorImpl(target, name);
        }
    }
}
