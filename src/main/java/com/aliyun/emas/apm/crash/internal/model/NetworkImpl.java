/*
 * Holds two optional strings, carrier and access, built through a Builder whose build() never
 * throws because neither property is required, so an unset property stays null in the built value.
 */
package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.Network} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class NetworkImpl extends CrashAnalysisReport.Network {
    private final String carrier;
    private final String access;

    private NetworkImpl(String carrier, String access) {
        this.carrier = carrier;
        this.access = access;
    }

    @Override
    public String getCarrier() {
        return carrier;
    }

    @Override
    public String getAccess() {
        return access;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // Equality requires another NetworkImpl and compares both strings with Objects.equals, so
        // null matches null; hashCode uses the same two fields.
        if (!(o instanceof NetworkImpl)) return false;
        NetworkImpl that = (NetworkImpl) o;
        return Objects.equals(carrier, that.carrier) && Objects.equals(access, that.access);
    }

    @Override
    public int hashCode() {
        return Objects.hash(carrier, access);
    }

    static final class Builder extends CrashAnalysisReport.Network.Builder {
        private String carrier;
        private String access;

        Builder() {
        }

        /**
         * Copies both getters from an existing Network, including nulls, so build() on the result
         * reproduces an equal value when the source is a NetworkImpl.
         */
        Builder(CrashAnalysisReport.Network source) {
            this.carrier = source.getCarrier();
            this.access = source.getAccess();
        }

        @Override
        public CrashAnalysisReport.Network.Builder setCarrier(String carrier) {
            this.carrier = carrier;
            return this;
        }

        @Override
        public CrashAnalysisReport.Network.Builder setAccess(String access) {
            this.access = access;
            return this;
        }

        @Override
        public CrashAnalysisReport.Network build() {
            // No checks: an empty Builder builds a value whose two getters return null.
            return new NetworkImpl(carrier, access);
        }
    }
}
