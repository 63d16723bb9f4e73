/*
 * Groups the application part of a session event into one value with a nested builder: user,
 * execution data, two attribute lists, controllers, network, UI orientation, current and all
 * process details, and a background flag. Only the orientation must be supplied before build();
 * every other property, including the boxed background flag, may stay null. toBuilder() seeds a
 * fresh builder from an existing value, so a caller can change one property and build a new value
 * while the original keeps its fields. Equality and hashing span all ten fields, with nested
 * objects and lists compared by their own equals.
 */
package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.Session.Event.Application} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class ApplicationImpl extends CrashAnalysisReport.Session.Event.Application {
    private final CrashAnalysisReport.User user;
    private final CrashAnalysisReport.Session.Event.Application.Execution execution;
    /**
     * Both attribute lists share the CustomAttribute element type but are kept and compared
     * separately, so moving an entry from one list to the other makes two values unequal.
     */
    private final List<CrashAnalysisReport.CustomAttribute> customAttributes;
    private final List<CrashAnalysisReport.CustomAttribute> internalKeys;
    private final List<CrashAnalysisReport.Session.Event.Application.Controller> controllers;
    private final CrashAnalysisReport.Network network;
    /**
     * Stored as a plain int with no range check; any integer the caller passes, zero included,
     * comes back from getUiOrientation unchanged.
     */
    private final int uiOrientation;
    private final CrashAnalysisReport.Session.Event.Application.ProcessDetails currentProcessDetails;
    private final List<CrashAnalysisReport.Session.Event.Application.ProcessDetails> appProcessDetails;
    /**
     * Boxed and not required, so null is a third state besides true and false, and it is carried
     * through equals, hashCode and the builder as is.
     */
    private final Boolean background;

    private ApplicationImpl(CrashAnalysisReport.User user, CrashAnalysisReport.Session.Event.Application.Execution execution, List<CrashAnalysisReport.CustomAttribute> customAttributes, List<CrashAnalysisReport.CustomAttribute> internalKeys, List<CrashAnalysisReport.Session.Event.Application.Controller> controllers, CrashAnalysisReport.Network network, int uiOrientation, CrashAnalysisReport.Session.Event.Application.ProcessDetails currentProcessDetails, List<CrashAnalysisReport.Session.Event.Application.ProcessDetails> appProcessDetails, Boolean background) {
        this.user = user;
        this.execution = execution;
        this.customAttributes = customAttributes;
        this.internalKeys = internalKeys;
        this.controllers = controllers;
        this.network = network;
        this.uiOrientation = uiOrientation;
        this.currentProcessDetails = currentProcessDetails;
        this.appProcessDetails = appProcessDetails;
        this.background = background;
    }

    @Override
    public CrashAnalysisReport.User getUser() {
        return user;
    }

    @Override
    public CrashAnalysisReport.Session.Event.Application.Execution getExecution() {
        return execution;
    }

    @Override
    public List<CrashAnalysisReport.CustomAttribute> getCustomAttributes() {
        return customAttributes;
    }

    @Override
    public List<CrashAnalysisReport.CustomAttribute> getInternalKeys() {
        return internalKeys;
    }

    @Override
    public List<CrashAnalysisReport.Session.Event.Application.Controller> getControllers() {
        return controllers;
    }

    @Override
    public CrashAnalysisReport.Network getNetwork() {
        return network;
    }

    @Override
    public int getUiOrientation() {
        return uiOrientation;
    }

    @Override
    public CrashAnalysisReport.Session.Event.Application.ProcessDetails getCurrentProcessDetails() {
        return currentProcessDetails;
    }

    @Override
    public List<CrashAnalysisReport.Session.Event.Application.ProcessDetails> getAppProcessDetails() {
        return appProcessDetails;
    }

    @Override
    public Boolean getBackground() {
        return background;
    }

    /**
     * The returned builder starts with every field of this value, and the lists are shared with
     * this instance rather than copied; building from it without setters yields a value equal to
     * this one.
     */
    @Override
    public CrashAnalysisReport.Session.Event.Application.Builder toBuilder() {
        return new Builder(this);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // Only ApplicationImpl instances can match, so an Application from another implementation
        // with the same fields is never equal to this one.
        if (!(o instanceof ApplicationImpl)) return false;
        ApplicationImpl that = (ApplicationImpl) o;
        // background goes through Objects.equals because it is boxed; == would compare the
        // identity of the wrapper objects, not their values.
        return Objects.equals(user, that.user) && Objects.equals(execution, that.execution) && Objects.equals(customAttributes, that.customAttributes) && Objects.equals(internalKeys, that.internalKeys) && Objects.equals(controllers, that.controllers) && Objects.equals(network, that.network) && uiOrientation == that.uiOrientation && Objects.equals(currentProcessDetails, that.currentProcessDetails) && Objects.equals(appProcessDetails, that.appProcessDetails) && Objects.equals(background, that.background);
    }

    @Override
    public int hashCode() {
        // Field order matches equals, and Objects.hash accepts null entries, so values with null
        // properties hash without error.
        return Objects.hash(user, execution, customAttributes, internalKeys, controllers, network, uiOrientation, currentProcessDetails, appProcessDetails, background);
    }

    static final class Builder extends CrashAnalysisReport.Session.Event.Application.Builder {
        private CrashAnalysisReport.User user;
        private CrashAnalysisReport.Session.Event.Application.Execution execution;
        private List<CrashAnalysisReport.CustomAttribute> customAttributes;
        private List<CrashAnalysisReport.CustomAttribute> internalKeys;
        private List<CrashAnalysisReport.Session.Event.Application.Controller> controllers;
        private CrashAnalysisReport.Network network;
        /**
         * Boxed so that null marks an unset orientation; it is the one property build() insists
         * on.
         */
        private Integer uiOrientation;
        private CrashAnalysisReport.Session.Event.Application.ProcessDetails currentProcessDetails;
        private List<CrashAnalysisReport.Session.Event.Application.ProcessDetails> appProcessDetails;
        /**
         * It is also a Boolean in the built value, so no presence check applies and null passes
         * straight through.
         */
        private Boolean background;

        Builder() {
        }

        /**
         * Every getter result is copied into the builder, and the int from getUiOrientation is
         * auto-boxed, so a builder made from toBuilder() or from any Application source can build
         * at once.
         */
        Builder(CrashAnalysisReport.Session.Event.Application source) {
            this.user = source.getUser();
            this.execution = source.getExecution();
            this.customAttributes = source.getCustomAttributes();
            this.internalKeys = source.getInternalKeys();
            this.controllers = source.getControllers();
            this.network = source.getNetwork();
            this.uiOrientation = source.getUiOrientation();
            this.currentProcessDetails = source.getCurrentProcessDetails();
            this.appProcessDetails = source.getAppProcessDetails();
            this.background = source.getBackground();
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Builder setUser(CrashAnalysisReport.User user) {
            this.user = user;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Builder setExecution(CrashAnalysisReport.Session.Event.Application.Execution execution) {
            this.execution = execution;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Builder setCustomAttributes(List<CrashAnalysisReport.CustomAttribute> customAttributes) {
            this.customAttributes = customAttributes;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Builder setInternalKeys(List<CrashAnalysisReport.CustomAttribute> internalKeys) {
            this.internalKeys = internalKeys;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Builder setControllers(List<CrashAnalysisReport.Session.Event.Application.Controller> controllers) {
            this.controllers = controllers;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Builder setNetwork(CrashAnalysisReport.Network network) {
            this.network = network;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Builder setUiOrientation(int uiOrientation) {
            this.uiOrientation = uiOrientation;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Builder setCurrentProcessDetails(CrashAnalysisReport.Session.Event.Application.ProcessDetails currentProcessDetails) {
            this.currentProcessDetails = currentProcessDetails;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Builder setAppProcessDetails(List<CrashAnalysisReport.Session.Event.Application.ProcessDetails> appProcessDetails) {
            this.appProcessDetails = appProcessDetails;
            return this;
        }

        /**
         * Accepts null, which clears a flag set earlier instead of leaving it unchanged.
         */
        @Override
        public CrashAnalysisReport.Session.Event.Application.Builder setBackground(Boolean background) {
            this.background = background;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application build() {
            // Only uiOrientation is tested: a builder given nothing but setUiOrientation(0) builds
            // a value whose other nine properties are all null, while an unset orientation throws
            // "Missing required properties: uiOrientation".
            StringBuilder missing = new StringBuilder();
            if (uiOrientation == null) missing.append(" uiOrientation");
            if (missing.length() > 0) throw new IllegalStateException("Missing required properties:" + missing);
            // uiOrientation is unboxed into the int constructor parameter, which is safe because
            // the check above throws when it is null.
            return new ApplicationImpl(user, execution, customAttributes, internalKeys, controllers, network, uiOrientation, currentProcessDetails, appProcessDetails, background);
        }
    }
}
