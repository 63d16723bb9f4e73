/*
 * Wraps a list of rollout assignments as a single value, built through a Builder with no required
 * property. The list reference passes from setter to builder to value unchanged, with no copy, so
 * the value and whoever created the list share it.
 */
package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.Session.Event.RolloutsState} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class RolloutsStateImpl extends CrashAnalysisReport.Session.Event.RolloutsState {
    private final List<CrashAnalysisReport.Session.Event.RolloutAssignment> rolloutAssignments;

    private RolloutsStateImpl(List<CrashAnalysisReport.Session.Event.RolloutAssignment> rolloutAssignments) {
        this.rolloutAssignments = rolloutAssignments;
    }

    @Override
    public List<CrashAnalysisReport.Session.Event.RolloutAssignment> getRolloutAssignments() {
        return rolloutAssignments;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof RolloutsStateImpl)) return false;
        RolloutsStateImpl that = (RolloutsStateImpl) o;
        // Objects.equals on the lists falls through to List.equals, which compares elements
        // pairwise in order, so the same assignments in a different order are not equal; two null
        // lists are equal.
        return Objects.equals(rolloutAssignments, that.rolloutAssignments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rolloutAssignments);
    }

    static final class Builder extends CrashAnalysisReport.Session.Event.RolloutsState.Builder {
        private List<CrashAnalysisReport.Session.Event.RolloutAssignment> rolloutAssignments;

        Builder() {
        }

        Builder(CrashAnalysisReport.Session.Event.RolloutsState source) {
            // Takes the source's list reference, so a builder made from an existing state starts
            // by sharing that state's list.
            this.rolloutAssignments = source.getRolloutAssignments();
        }

        @Override
        public CrashAnalysisReport.Session.Event.RolloutsState.Builder setRolloutAssignments(List<CrashAnalysisReport.Session.Event.RolloutAssignment> rolloutAssignments) {
            this.rolloutAssignments = rolloutAssignments;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.RolloutsState build() {
            // A null list is accepted and stored as null.
            return new RolloutsStateImpl(rolloutAssignments);
        }
    }
}
