/*
 * Holds an application record, seven strings and one flag, as one value object, built through a
 * nested builder that can start empty or from an existing App. Callers chain setters, each
 * returning the same builder, then call build(). build() checks only the flag for presence and
 * passes every string through untouched, null included. Equality and hashing cover all eight
 * fields, so two values built from the same inputs compare equal and hash alike.
 */
package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.App} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class AppImpl extends CrashAnalysisReport.App {
    /**
     * The strings are not validated here: null and empty values are kept, and equals treats two
     * nulls as equal through Objects.equals.
     */
    private final String name;
    private final String version;
    private final String channel;
    private final String developmentPlatform;
    private final String installerName;
    private final String build;
    private final String developmentPlatformVersion;
    /**
     * Stored as a primitive, so a built value always has a definite true or false; the null check
     * for it happens in the builder.
     */
    private final boolean debuggable;

    private AppImpl(String name, String version, String channel, String developmentPlatform, String installerName, String build, String developmentPlatformVersion, boolean debuggable) {
        this.name = name;
        this.version = version;
        this.channel = channel;
        this.developmentPlatform = developmentPlatform;
        this.installerName = installerName;
        this.build = build;
        this.developmentPlatformVersion = developmentPlatformVersion;
        this.debuggable = debuggable;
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
    public String getChannel() {
        return channel;
    }

    @Override
    public String getDevelopmentPlatform() {
        return developmentPlatform;
    }

    @Override
    public String getInstallerName() {
        return installerName;
    }

    @Override
    public String getBuild() {
        return build;
    }

    @Override
    public String getDevelopmentPlatformVersion() {
        return developmentPlatformVersion;
    }

    @Override
    public boolean getDebuggable() {
        return debuggable;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // The instanceof test accepts only AppImpl, so another App subclass with identical field
        // values never compares equal to this one.
        if (!(o instanceof AppImpl)) return false;
        AppImpl that = (AppImpl) o;
        return Objects.equals(name, that.name) && Objects.equals(version, that.version) && Objects.equals(channel, that.channel) && Objects.equals(developmentPlatform, that.developmentPlatform) && Objects.equals(installerName, that.installerName) && Objects.equals(build, that.build) && Objects.equals(developmentPlatformVersion, that.developmentPlatformVersion) && debuggable == that.debuggable;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the flag and combines all eight fields in the same order that equals
        // compares them, so equal values get equal hash codes.
        return Objects.hash(name, version, channel, developmentPlatform, installerName, build, developmentPlatformVersion, debuggable);
    }

    static final class Builder extends CrashAnalysisReport.App.Builder {
        private String name;
        private String version;
        private String channel;
        private String developmentPlatform;
        private String installerName;
        private String build;
        private String developmentPlatformVersion;
        /**
         * Boxed so that null can mean "never set"; build() relies on that to tell an unset flag
         * apart from an explicit false.
         */
        private Boolean debuggable;

        Builder() {
        }

        /**
         * Copies every property of source, so a builder made this way already has the flag filled
         * in and build() succeeds without further setter calls.
         */
        Builder(CrashAnalysisReport.App source) {
            this.name = source.getName();
            this.version = source.getVersion();
            this.channel = source.getChannel();
            this.developmentPlatform = source.getDevelopmentPlatform();
            this.installerName = source.getInstallerName();
            this.build = source.getBuild();
            this.developmentPlatformVersion = source.getDevelopmentPlatformVersion();
            // The boolean from source is auto-boxed here, which is what marks the flag as set.
            this.debuggable = source.getDebuggable();
        }

        @Override
        public CrashAnalysisReport.App.Builder setName(String name) {
            this.name = name;
            return this;
        }

        @Override
        public CrashAnalysisReport.App.Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        @Override
        public CrashAnalysisReport.App.Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        @Override
        public CrashAnalysisReport.App.Builder setDevelopmentPlatform(String developmentPlatform) {
            this.developmentPlatform = developmentPlatform;
            return this;
        }

        @Override
        public CrashAnalysisReport.App.Builder setInstallerName(String installerName) {
            this.installerName = installerName;
            return this;
        }

        @Override
        public CrashAnalysisReport.App.Builder setBuild(String build) {
            this.build = build;
            return this;
        }

        @Override
        public CrashAnalysisReport.App.Builder setDevelopmentPlatformVersion(String developmentPlatformVersion) {
            this.developmentPlatformVersion = developmentPlatformVersion;
            return this;
        }

        @Override
        public CrashAnalysisReport.App.Builder setDebuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        @Override
        public CrashAnalysisReport.App build() {
            // Each unset required property is appended with a leading space; only the flag is
            // checked, so an unset flag gives "Missing required properties: debuggable".
            StringBuilder missing = new StringBuilder();
            if (debuggable == null) missing.append(" debuggable");
            if (missing.length() > 0) throw new IllegalStateException("Missing required properties:" + missing);
            // Unboxing debuggable is safe here because the check above throws when it is null; the
            // builder keeps its state and can build again.
            return new AppImpl(name, version, channel, developmentPlatform, installerName, build, developmentPlatformVersion, debuggable);
        }
    }
}
