/*
 * Holds one event's device readings: an optional battery level, plus the required battery
 * velocity, proximity flag, orientation, RAM used and disk used. The nested Builder keeps every
 * reading in a wrapper so null marks a value that was never set. Before creating the value,
 * build() lists every required reading still null and fails if there is any. Equality and hash
 * cover all six fields.
 */
package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.Session.Event.Device} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class EventDeviceImpl extends CrashAnalysisReport.Session.Event.Device {
    /**
     * The only optional property: it is a Double in the field, the getter and the setter, so null
     * passes through build() unchecked.
     */
    private final Double batteryLevel;
    private final int batteryVelocity;
    private final boolean proximityOn;
    private final int orientation;
    private final long ramUsed;
    private final long diskUsed;

    private EventDeviceImpl(Double batteryLevel, int batteryVelocity, boolean proximityOn, int orientation, long ramUsed, long diskUsed) {
        this.batteryLevel = batteryLevel;
        this.batteryVelocity = batteryVelocity;
        this.proximityOn = proximityOn;
        this.orientation = orientation;
        this.ramUsed = ramUsed;
        this.diskUsed = diskUsed;
    }

    @Override
    public Double getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public int getBatteryVelocity() {
        return batteryVelocity;
    }

    @Override
    public boolean isProximityOn() {
        return proximityOn;
    }

    @Override
    public int getOrientation() {
        return orientation;
    }

    @Override
    public long getRamUsed() {
        return ramUsed;
    }

    @Override
    public long getDiskUsed() {
        return diskUsed;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof EventDeviceImpl)) return false;
        EventDeviceImpl that = (EventDeviceImpl) o;
        // batteryLevel goes through Objects.equals, so two null levels are equal and Double.equals
        // treats NaN as equal to NaN; the other five fields are compared with ==.
        return Objects.equals(batteryLevel, that.batteryLevel) && batteryVelocity == that.batteryVelocity && proximityOn == that.proximityOn && orientation == that.orientation && ramUsed == that.ramUsed && diskUsed == that.diskUsed;
    }

    @Override
    public int hashCode() {
        return Objects.hash(batteryLevel, batteryVelocity, proximityOn, orientation, ramUsed, diskUsed);
    }

    static final class Builder extends CrashAnalysisReport.Session.Event.Device.Builder {
        private Double batteryLevel;
        private Integer batteryVelocity;
        private Boolean proximityOn;
        private Integer orientation;
        private Long ramUsed;
        private Long diskUsed;

        Builder() {
        }

        /**
         * batteryLevel is copied as a Double that may be null; the five primitive getters autobox,
         * so a seeded builder passes build()'s checks.
         */
        Builder(CrashAnalysisReport.Session.Event.Device source) {
            this.batteryLevel = source.getBatteryLevel();
            this.batteryVelocity = source.getBatteryVelocity();
            this.proximityOn = source.isProximityOn();
            this.orientation = source.getOrientation();
            this.ramUsed = source.getRamUsed();
            this.diskUsed = source.getDiskUsed();
        }

        @Override
        public CrashAnalysisReport.Session.Event.Device.Builder setBatteryLevel(Double batteryLevel) {
            this.batteryLevel = batteryLevel;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Device.Builder setBatteryVelocity(int batteryVelocity) {
            this.batteryVelocity = batteryVelocity;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Device.Builder setProximityOn(boolean proximityOn) {
            this.proximityOn = proximityOn;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Device.Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Device.Builder setRamUsed(long ramUsed) {
            this.ramUsed = ramUsed;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Device.Builder setDiskUsed(long diskUsed) {
            this.diskUsed = diskUsed;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Device build() {
            // batteryLevel is not checked; a builder on which only setRamUsed and setDiskUsed were
            // called fails with "Missing required properties: batteryVelocity proximityOn
            // orientation".
            StringBuilder missing = new StringBuilder();
            if (batteryVelocity == null) missing.append(" batteryVelocity");
            if (proximityOn == null) missing.append(" proximityOn");
            if (orientation == null) missing.append(" orientation");
            if (ramUsed == null) missing.append(" ramUsed");
            if (diskUsed == null) missing.append(" diskUsed");
            if (missing.length() > 0) throw new IllegalStateException("Missing required properties:" + missing);
            // Unboxes the five checked wrappers into primitives; batteryLevel is passed on as a
            // Double and may be null.
            return new EventDeviceImpl(batteryLevel, batteryVelocity, proximityOn, orientation, ramUsed, diskUsed);
        }
    }
}
