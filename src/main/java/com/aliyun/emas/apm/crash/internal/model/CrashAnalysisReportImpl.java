/*
 * Top-level crash report value: identifiers, timing, platform, the nested Sdk, Device, App,
 * Network, User and Session parts, and a sample rate, all held in final fields. Instances come
 * from the nested Builder, which starts either empty or seeded by toBuilder() from an existing
 * report. build() demands only that sampleRate has been set; every other property, including the
 * boxed time fields, may be null. equals and hashCode cover all sixteen fields and defer to the
 * nested parts' own equals and hashCode.
 */
package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class CrashAnalysisReportImpl extends CrashAnalysisReport {
    private final String eventId;
    private final String protocolVersion;
    /**
     * eventTime, clientTime and launchTime are boxed Longs both here and in their setters, so
     * unlike sampleRate they are optional and may be null.
     */
    private final Long eventTime;
    private final Long clientTime;
    private final Long launchTime;
    private final String utdid;
    private final String uuid;
    private final String platform;
    private final CrashAnalysisReport.Sdk sdk;
    private final CrashAnalysisReport.Device device;
    private final CrashAnalysisReport.App app;
    private final CrashAnalysisReport.Network network;
    private final String sessionId;
    private final CrashAnalysisReport.User user;
    /**
     * The only primitive property, and so the only one build() insists on.
     */
    private final double sampleRate;
    /**
     * Holds the Session part; its equality and hash are those of whatever Session implementation
     * was set.
     */
    private final CrashAnalysisReport.Session payload;

    /**
     * Receives the fields in exactly the order build() passes them; several String and Long
     * parameters sit side by side, so a swapped argument would still compile, and the two lists
     * must be kept aligned.
     */
    private CrashAnalysisReportImpl(String eventId, String protocolVersion, Long eventTime, Long clientTime, Long launchTime, String utdid, String uuid, String platform, CrashAnalysisReport.Sdk sdk, CrashAnalysisReport.Device device, CrashAnalysisReport.App app, CrashAnalysisReport.Network network, String sessionId, CrashAnalysisReport.User user, double sampleRate, CrashAnalysisReport.Session payload) {
        this.eventId = eventId;
        this.protocolVersion = protocolVersion;
        this.eventTime = eventTime;
        this.clientTime = clientTime;
        this.launchTime = launchTime;
        this.utdid = utdid;
        this.uuid = uuid;
        this.platform = platform;
        this.sdk = sdk;
        this.device = device;
        this.app = app;
        this.network = network;
        this.sessionId = sessionId;
        this.user = user;
        this.sampleRate = sampleRate;
        this.payload = payload;
    }

    @Override
    public String getEventId() {
        return eventId;
    }

    @Override
    public String getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public Long getEventTime() {
        return eventTime;
    }

    @Override
    public Long getClientTime() {
        return clientTime;
    }

    @Override
    public Long getLaunchTime() {
        return launchTime;
    }

    @Override
    public String getUtdid() {
        return utdid;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public String getPlatform() {
        return platform;
    }

    @Override
    public CrashAnalysisReport.Sdk getSdk() {
        return sdk;
    }

    @Override
    public CrashAnalysisReport.Device getDevice() {
        return device;
    }

    @Override
    public CrashAnalysisReport.App getApp() {
        return app;
    }

    @Override
    public CrashAnalysisReport.Network getNetwork() {
        return network;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public CrashAnalysisReport.User getUser() {
        return user;
    }

    @Override
    public double getSampleRate() {
        return sampleRate;
    }

    @Override
    public CrashAnalysisReport.Session getPayload() {
        return payload;
    }

    /**
     * Returns a Builder prefilled with every field of this report, so a caller can change a few
     * properties and build a new report; as a protected method it is reachable only from this
     * package and from subclasses.
     */
    @Override
    protected CrashAnalysisReport.Builder toBuilder() {
        return new Builder(this);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // Only CrashAnalysisReportImpl instances can be equal, and nested parts such as sdk or
        // payload are compared through their own equals.
        if (!(o instanceof CrashAnalysisReportImpl)) return false;
        CrashAnalysisReportImpl that = (CrashAnalysisReportImpl) o;
        // Double.compare treats two NaN sample rates as equal and treats 0.0 and -0.0 as
        // different; this matches the hash Objects.hash takes from the boxed Double, so equal
        // reports still hash alike.
        return Objects.equals(eventId, that.eventId) && Objects.equals(protocolVersion, that.protocolVersion) && Objects.equals(eventTime, that.eventTime) && Objects.equals(clientTime, that.clientTime) && Objects.equals(launchTime, that.launchTime) && Objects.equals(utdid, that.utdid) && Objects.equals(uuid, that.uuid) && Objects.equals(platform, that.platform) && Objects.equals(sdk, that.sdk) && Objects.equals(device, that.device) && Objects.equals(app, that.app) && Objects.equals(network, that.network) && Objects.equals(sessionId, that.sessionId) && Objects.equals(user, that.user) && Double.compare(sampleRate, that.sampleRate) == 0 && Objects.equals(payload, that.payload);
    }

    @Override
    public int hashCode() {
        return Objects.hash(eventId, protocolVersion, eventTime, clientTime, launchTime, utdid, uuid, platform, sdk, device, app, network, sessionId, user, sampleRate, payload);
    }

    static final class Builder extends CrashAnalysisReport.Builder {
        private String eventId;
        private String protocolVersion;
        private Long eventTime;
        private Long clientTime;
        private Long launchTime;
        private String utdid;
        private String uuid;
        private String platform;
        private CrashAnalysisReport.Sdk sdk;
        private CrashAnalysisReport.Device device;
        private CrashAnalysisReport.App app;
        private CrashAnalysisReport.Network network;
        private String sessionId;
        private CrashAnalysisReport.User user;
        /**
         * Boxed so null means setSampleRate was never called; the setter takes a primitive double,
         * so once set the field can't be reset to null.
         */
        private Double sampleRate;
        private CrashAnalysisReport.Session payload;

        Builder() {
        }

        Builder(CrashAnalysisReport source) {
            this.eventId = source.getEventId();
            this.protocolVersion = source.getProtocolVersion();
            this.eventTime = source.getEventTime();
            this.clientTime = source.getClientTime();
            this.launchTime = source.getLaunchTime();
            this.utdid = source.getUtdid();
            this.uuid = source.getUuid();
            this.platform = source.getPlatform();
            this.sdk = source.getSdk();
            this.device = source.getDevice();
            this.app = source.getApp();
            this.network = source.getNetwork();
            this.sessionId = source.getSessionId();
            this.user = source.getUser();
            // getSampleRate returns a primitive double that autoboxes here, so a builder seeded
            // from an existing report always has sampleRate set and can't fail build()'s check.
            this.sampleRate = source.getSampleRate();
            this.payload = source.getPayload();
        }

        @Override
        public CrashAnalysisReport.Builder setEventId(String eventId) {
            this.eventId = eventId;
            return this;
        }

        @Override
        public CrashAnalysisReport.Builder setProtocolVersion(String protocolVersion) {
            this.protocolVersion = protocolVersion;
            return this;
        }

        /**
         * Accepts null, which clears a time set earlier; build() does not check eventTime,
         * clientTime or launchTime.
         */
        @Override
        public CrashAnalysisReport.Builder setEventTime(Long eventTime) {
            this.eventTime = eventTime;
            return this;
        }

        @Override
        public CrashAnalysisReport.Builder setClientTime(Long clientTime) {
            this.clientTime = clientTime;
            return this;
        }

        @Override
        public CrashAnalysisReport.Builder setLaunchTime(Long launchTime) {
            this.launchTime = launchTime;
            return this;
        }

        @Override
        public CrashAnalysisReport.Builder setUtdid(String utdid) {
            this.utdid = utdid;
            return this;
        }

        @Override
        public CrashAnalysisReport.Builder setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        @Override
        public CrashAnalysisReport.Builder setPlatform(String platform) {
            this.platform = platform;
            return this;
        }

        @Override
        public CrashAnalysisReport.Builder setSdk(CrashAnalysisReport.Sdk sdk) {
            this.sdk = sdk;
            return this;
        }

        @Override
        public CrashAnalysisReport.Builder setDevice(CrashAnalysisReport.Device device) {
            this.device = device;
            return this;
        }

        @Override
        public CrashAnalysisReport.Builder setApp(CrashAnalysisReport.App app) {
            this.app = app;
            return this;
        }

        @Override
        public CrashAnalysisReport.Builder setNetwork(CrashAnalysisReport.Network network) {
            this.network = network;
            return this;
        }

        @Override
        public CrashAnalysisReport.Builder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        @Override
        public CrashAnalysisReport.Builder setUser(CrashAnalysisReport.User user) {
            this.user = user;
            return this;
        }

        @Override
        public CrashAnalysisReport.Builder setSampleRate(double sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        @Override
        public CrashAnalysisReport.Builder setPayload(CrashAnalysisReport.Session payload) {
            this.payload = payload;
            return this;
        }

        @Override
        public CrashAnalysisReport build() {
            // Each missing name is appended with a leading space; with sampleRate unset, the
            // message reads "Missing required properties: sampleRate".
            StringBuilder missing = new StringBuilder();
            if (sampleRate == null) missing.append(" sampleRate");
            if (missing.length() > 0) throw new IllegalStateException("Missing required properties:" + missing);
            // sampleRate unboxes here, and the null check above keeps that from throwing
            // NullPointerException; the argument order must match the private constructor's
            // parameter list.
            return new CrashAnalysisReportImpl(eventId, protocolVersion, eventTime, clientTime, launchTime, utdid, uuid, platform, sdk, device, app, network, sessionId, user, sampleRate, payload);
        }
    }
}
