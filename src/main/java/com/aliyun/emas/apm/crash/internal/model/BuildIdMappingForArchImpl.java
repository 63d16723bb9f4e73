/*
 * Holds a library name, a build id and an architecture string as a value that can't change once
 * built. The nested Builder fills it in: each setter stores one field and returns the same builder
 * so calls can be chained. build() passes the three fields straight to the private constructor
 * with no checks, so any of them may be null. Equality and hash cover all three strings.
 */
package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.ApplicationExitInfo.BuildIdMappingForArch} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class BuildIdMappingForArchImpl extends CrashAnalysisReport.ApplicationExitInfo.BuildIdMappingForArch {
    private final String libraryName;
    private final String buildId;
    private final String arch;

    /**
     * Private, so the only way to get an instance is through Builder.build().
     */
    private BuildIdMappingForArchImpl(String libraryName, String buildId, String arch) {
        this.libraryName = libraryName;
        this.buildId = buildId;
        this.arch = arch;
    }

    @Override
    public String getLibraryName() {
        return libraryName;
    }

    @Override
    public String getBuildId() {
        return buildId;
    }

    @Override
    public String getArch() {
        return arch;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // Only other BuildIdMappingForArchImpl instances can be equal, so another implementation
        // of the same abstract type with identical strings compares unequal; Objects.equals lets a
        // null field match a null field.
        if (!(o instanceof BuildIdMappingForArchImpl)) return false;
        BuildIdMappingForArchImpl that = (BuildIdMappingForArchImpl) o;
        return Objects.equals(libraryName, that.libraryName) && Objects.equals(buildId, that.buildId) && Objects.equals(arch, that.arch);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal values get equal hashes.
        return Objects.hash(libraryName, buildId, arch);
    }

    static final class Builder extends CrashAnalysisReport.ApplicationExitInfo.BuildIdMappingForArch.Builder {
        private String libraryName;
        private String buildId;
        private String arch;

        Builder() {
        }

        /**
         * Seeds the builder from an existing value, so one setter call followed by build() gives a
         * changed copy while the source stays as it was.
         */
        Builder(CrashAnalysisReport.ApplicationExitInfo.BuildIdMappingForArch source) {
            this.libraryName = source.getLibraryName();
            this.buildId = source.getBuildId();
            this.arch = source.getArch();
        }

        @Override
        public CrashAnalysisReport.ApplicationExitInfo.BuildIdMappingForArch.Builder setLibraryName(String libraryName) {
            this.libraryName = libraryName;
            return this;
        }

        @Override
        public CrashAnalysisReport.ApplicationExitInfo.BuildIdMappingForArch.Builder setBuildId(String buildId) {
            this.buildId = buildId;
            return this;
        }

        @Override
        public CrashAnalysisReport.ApplicationExitInfo.BuildIdMappingForArch.Builder setArch(String arch) {
            this.arch = arch;
            return this;
        }

        @Override
        public CrashAnalysisReport.ApplicationExitInfo.BuildIdMappingForArch build() {
            // No property is required, so build() never throws; an empty builder yields a value
            // whose three getters all return null.
            return new BuildIdMappingForArchImpl(libraryName, buildId, arch);
        }
    }
}
