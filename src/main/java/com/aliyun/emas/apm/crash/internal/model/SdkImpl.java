/*
 * Holds an SDK name and version as two optional strings; its Builder checks nothing, so build()
 * never throws and an unset property stays null.
 */
package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.Sdk} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class SdkImpl extends CrashAnalysisReport.Sdk {
    private final String name;
    private final String version;

    private SdkImpl(String name, String version) {
        this.name = name;
        this.version = version;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // Only another SdkImpl can be equal, and both strings compare with Objects.equals so null
        // matches null; hashCode combines the same two fields in the same order.
        if (!(o instanceof SdkImpl)) return false;
        SdkImpl that = (SdkImpl) o;
        return Objects.equals(name, that.name) && Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version);
    }

    static final class Builder extends CrashAnalysisReport.Sdk.Builder {
        private String name;
        private String version;

        Builder() {
        }

        /**
         * Copies both getters from an existing Sdk so that one property can be changed while the
         * other is kept.
         */
        Builder(CrashAnalysisReport.Sdk source) {
            this.name = source.getName();
            this.version = source.getVersion();
        }

        @Override
        public CrashAnalysisReport.Sdk.Builder setName(String name) {
            this.name = name;
            return this;
        }

        @Override
        public CrashAnalysisReport.Sdk.Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        @Override
        public CrashAnalysisReport.Sdk build() {
            // For example, calling setName alone builds a value whose getVersion() returns null.
            return new SdkImpl(name, version);
        }
    }
}
