/*
 * Holds one session event: its application and device parts, type and status strings, a timestamp,
 * raw maps and logcat bytes, a list of file descriptors, memory and rollout state. The nested
 * Builder's build() requires only timestamp, and every other property may be null. toBuilder()
 * seeds a Builder from this event so callers can change parts and build again. equals and hashCode
 * compare the two byte arrays by content, and every other field through its own equals and
 * hashCode.
 */
package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.Session.Event} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class EventImpl extends CrashAnalysisReport.Session.Event {
    private final CrashAnalysisReport.Session.Event.Application app;
    private final CrashAnalysisReport.Session.Event.Device device;
    private final String type;
    private final String status;
    private final long timestamp;
    /**
     * maps and logcat keep the arrays as given, and getMaps and getLogcat return those same array
     * objects rather than copies, so whoever passes in or reads out an array shares it with this
     * value.
     */
    private final byte[] maps;
    private final byte[] logcat;
    /**
     * The list is stored as given; its contents and whether it can be changed depend on what the
     * caller supplied.
     */
    private final List<CrashAnalysisReport.Session.Event.FileDescriptor> fileDescriptor;
    private final CrashAnalysisReport.Session.Event.Memory memory;
    private final CrashAnalysisReport.Session.Event.RolloutsState rollouts;

    private EventImpl(CrashAnalysisReport.Session.Event.Application app, CrashAnalysisReport.Session.Event.Device device, String type, String status, long timestamp, byte[] maps, byte[] logcat, List<CrashAnalysisReport.Session.Event.FileDescriptor> fileDescriptor, CrashAnalysisReport.Session.Event.Memory memory, CrashAnalysisReport.Session.Event.RolloutsState rollouts) {
        this.app = app;
        this.device = device;
        this.type = type;
        this.status = status;
        this.timestamp = timestamp;
        this.maps = maps;
        this.logcat = logcat;
        this.fileDescriptor = fileDescriptor;
        this.memory = memory;
        this.rollouts = rollouts;
    }

    @Override
    public CrashAnalysisReport.Session.Event.Application getApp() {
        return app;
    }

    @Override
    public CrashAnalysisReport.Session.Event.Device getDevice() {
        return device;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public byte[] getMaps() {
        return maps;
    }

    @Override
    public byte[] getLogcat() {
        return logcat;
    }

    @Override
    public List<CrashAnalysisReport.Session.Event.FileDescriptor> getFileDescriptor() {
        return fileDescriptor;
    }

    @Override
    public CrashAnalysisReport.Session.Event.Memory getMemory() {
        return memory;
    }

    @Override
    public CrashAnalysisReport.Session.Event.RolloutsState getRollouts() {
        return rollouts;
    }

    /**
     * Public here; returns a Builder prefilled from this event through the copy constructor.
     */
    @Override
    public CrashAnalysisReport.Session.Event.Builder toBuilder() {
        return new Builder(this);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof EventImpl)) return false;
        EventImpl that = (EventImpl) o;
        // Arrays.equals compares maps and logcat byte by byte, so two events built from separate
        // arrays holding the same bytes are equal; the list is compared element by element in
        // order, as List.equals specifies.
        return Objects.equals(app, that.app) && Objects.equals(device, that.device) && Objects.equals(type, that.type) && Objects.equals(status, that.status) && timestamp == that.timestamp && Arrays.equals(maps, that.maps) && Arrays.equals(logcat, that.logcat) && Objects.equals(fileDescriptor, that.fileDescriptor) && Objects.equals(memory, that.memory) && Objects.equals(rollouts, that.rollouts);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the arrays by content so the hash agrees with equals; passing the
        // arrays straight to Objects.hash would use their identity hashes, and equal events could
        // then hash differently.
        return Objects.hash(app, device, type, status, timestamp, Arrays.hashCode(maps), Arrays.hashCode(logcat), fileDescriptor, memory, rollouts);
    }

    static final class Builder extends CrashAnalysisReport.Session.Event.Builder {
        private CrashAnalysisReport.Session.Event.Application app;
        private CrashAnalysisReport.Session.Event.Device device;
        private String type;
        private String status;
        /**
         * Boxed so null means unset; setTimestamp takes a primitive long, and copying from an
         * existing event always fills this field.
         */
        private Long timestamp;
        private byte[] maps;
        private byte[] logcat;
        private List<CrashAnalysisReport.Session.Event.FileDescriptor> fileDescriptor;
        private CrashAnalysisReport.Session.Event.Memory memory;
        private CrashAnalysisReport.Session.Event.RolloutsState rollouts;

        Builder() {
        }

        Builder(CrashAnalysisReport.Session.Event source) {
            this.app = source.getApp();
            this.device = source.getDevice();
            this.type = source.getType();
            this.status = source.getStatus();
            this.timestamp = source.getTimestamp();
            // The builder takes the source's array and list references, so an event built from it
            // shares them with the source.
            this.maps = source.getMaps();
            this.logcat = source.getLogcat();
            this.fileDescriptor = source.getFileDescriptor();
            this.memory = source.getMemory();
            this.rollouts = source.getRollouts();
        }

        @Override
        public CrashAnalysisReport.Session.Event.Builder setApp(CrashAnalysisReport.Session.Event.Application app) {
            this.app = app;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Builder setDevice(CrashAnalysisReport.Session.Event.Device device) {
            this.device = device;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Builder setType(String type) {
            this.type = type;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Builder setStatus(String status) {
            this.status = status;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Builder setMaps(byte[] maps) {
            this.maps = maps;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Builder setLogcat(byte[] logcat) {
            this.logcat = logcat;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Builder setFileDescriptor(List<CrashAnalysisReport.Session.Event.FileDescriptor> fileDescriptor) {
            this.fileDescriptor = fileDescriptor;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Builder setMemory(CrashAnalysisReport.Session.Event.Memory memory) {
            this.memory = memory;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Builder setRollouts(CrashAnalysisReport.Session.Event.RolloutsState rollouts) {
            this.rollouts = rollouts;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event build() {
            StringBuilder missing = new StringBuilder();
            // A builder whose timestamp was never set fails with "Missing required properties:
            // timestamp"; all other fields, even app and device, may be null.
            if (timestamp == null) missing.append(" timestamp");
            if (missing.length() > 0) throw new IllegalStateException("Missing required properties:" + missing);
            // timestamp unboxes here; the other nine arguments are passed exactly as the builder
            // holds them.
            return new EventImpl(app, device, type, status, timestamp, maps, logcat, fileDescriptor, memory, rollouts);
        }
    }
}
