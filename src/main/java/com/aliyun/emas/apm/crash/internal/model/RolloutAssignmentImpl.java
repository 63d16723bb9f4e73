/*
 * Records one rollout assignment: an optional RolloutVariant, an optional parameter key and value,
 * and a required long templateVersion. The Builder holds templateVersion as a Long so that null
 * marks it unset, and build() rejects that case before unboxing it. The other three properties
 * pass through even when null. Equality compares all four, delegating the variant comparison to
 * the variant's own equals.
 */
package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.Session.Event.RolloutAssignment} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class RolloutAssignmentImpl extends CrashAnalysisReport.Session.Event.RolloutAssignment {
    private final CrashAnalysisReport.Session.Event.RolloutAssignment.RolloutVariant rolloutVariant;
    private final String parameterKey;
    private final String parameterValue;
    /**
     * A primitive long, so a built value always carries a templateVersion; zero and negative
     * numbers are accepted.
     */
    private final long templateVersion;

    private RolloutAssignmentImpl(CrashAnalysisReport.Session.Event.RolloutAssignment.RolloutVariant rolloutVariant, String parameterKey, String parameterValue, long templateVersion) {
        this.rolloutVariant = rolloutVariant;
        this.parameterKey = parameterKey;
        this.parameterValue = parameterValue;
        this.templateVersion = templateVersion;
    }

    @Override
    public CrashAnalysisReport.Session.Event.RolloutAssignment.RolloutVariant getRolloutVariant() {
        return rolloutVariant;
    }

    @Override
    public String getParameterKey() {
        return parameterKey;
    }

    @Override
    public String getParameterValue() {
        return parameterValue;
    }

    @Override
    public long getTemplateVersion() {
        return templateVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof RolloutAssignmentImpl)) return false;
        RolloutAssignmentImpl that = (RolloutAssignmentImpl) o;
        // Objects.equals on rolloutVariant calls the variant's equals. When the variant is a
        // RolloutVariantImpl, that means comparing its rolloutId and variantId, so two assignments
        // built with separately created but equal variants are equal.
        return Objects.equals(rolloutVariant, that.rolloutVariant) && Objects.equals(parameterKey, that.parameterKey) && Objects.equals(parameterValue, that.parameterValue) && templateVersion == that.templateVersion;
    }

    @Override
    public int hashCode() {
        return Objects.hash(rolloutVariant, parameterKey, parameterValue, templateVersion);
    }

    static final class Builder extends CrashAnalysisReport.Session.Event.RolloutAssignment.Builder {
        private CrashAnalysisReport.Session.Event.RolloutAssignment.RolloutVariant rolloutVariant;
        private String parameterKey;
        private String parameterValue;
        /**
         * The only wrapper field, because templateVersion is the only required property; null here
         * means setTemplateVersion was never called.
         */
        private Long templateVersion;

        Builder() {
        }

        /**
         * getTemplateVersion returns a long, so the copied value is non-null and build() on this
         * builder can't fail on templateVersion. The variant is copied by reference, not rebuilt.
         */
        Builder(CrashAnalysisReport.Session.Event.RolloutAssignment source) {
            this.rolloutVariant = source.getRolloutVariant();
            this.parameterKey = source.getParameterKey();
            this.parameterValue = source.getParameterValue();
            this.templateVersion = source.getTemplateVersion();
        }

        @Override
        public CrashAnalysisReport.Session.Event.RolloutAssignment.Builder setRolloutVariant(CrashAnalysisReport.Session.Event.RolloutAssignment.RolloutVariant rolloutVariant) {
            this.rolloutVariant = rolloutVariant;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.RolloutAssignment.Builder setParameterKey(String parameterKey) {
            this.parameterKey = parameterKey;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.RolloutAssignment.Builder setParameterValue(String parameterValue) {
            this.parameterValue = parameterValue;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.RolloutAssignment.Builder setTemplateVersion(long templateVersion) {
            this.templateVersion = templateVersion;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.RolloutAssignment build() {
            StringBuilder missing = new StringBuilder();
            // The check covers only templateVersion; with it unset, the message reads "Missing
            // required properties: templateVersion", whatever the other fields hold.
            if (templateVersion == null) missing.append(" templateVersion");
            if (missing.length() > 0) throw new IllegalStateException("Missing required properties:" + missing);
            // templateVersion is unboxed here, which is reached only after the null check above.
            return new RolloutAssignmentImpl(rolloutVariant, parameterKey, parameterValue, templateVersion);
        }
    }
}
