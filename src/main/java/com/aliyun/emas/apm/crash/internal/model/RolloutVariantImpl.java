/*
 * Pairs two optional strings, rolloutId and variantId, into one value that RolloutAssignmentImpl
 * can hold and compare. Its Builder has no required property, so build() never throws and unset
 * ids stay null.
 */
package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.Session.Event.RolloutAssignment.RolloutVariant} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class RolloutVariantImpl extends CrashAnalysisReport.Session.Event.RolloutAssignment.RolloutVariant {
    private final String rolloutId;
    private final String variantId;

    private RolloutVariantImpl(String rolloutId, String variantId) {
        this.rolloutId = rolloutId;
        this.variantId = variantId;
    }

    @Override
    public String getRolloutId() {
        return rolloutId;
    }

    @Override
    public String getVariantId() {
        return variantId;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof RolloutVariantImpl)) return false;
        RolloutVariantImpl that = (RolloutVariantImpl) o;
        // Only another RolloutVariantImpl can be equal. Both ids go through Objects.equals, so a
        // null id matches only another null id, and hashCode combines the same two ids so equal
        // variants hash alike.
        return Objects.equals(rolloutId, that.rolloutId) && Objects.equals(variantId, that.variantId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rolloutId, variantId);
    }

    static final class Builder extends CrashAnalysisReport.Session.Event.RolloutAssignment.RolloutVariant.Builder {
        private String rolloutId;
        private String variantId;

        Builder() {
        }

        /**
         * Copies both ids from any RolloutVariant, including nulls, so setting one id afterwards
         * leaves the other as the source had it.
         */
        Builder(CrashAnalysisReport.Session.Event.RolloutAssignment.RolloutVariant source) {
            this.rolloutId = source.getRolloutId();
            this.variantId = source.getVariantId();
        }

        @Override
        public CrashAnalysisReport.Session.Event.RolloutAssignment.RolloutVariant.Builder setRolloutId(String rolloutId) {
            this.rolloutId = rolloutId;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.RolloutAssignment.RolloutVariant.Builder setVariantId(String variantId) {
            this.variantId = variantId;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.RolloutAssignment.RolloutVariant build() {
            // No validation: for example, a builder with only setRolloutId("a") builds a value
            // whose getVariantId() returns null.
            return new RolloutVariantImpl(rolloutId, variantId);
        }
    }
}
