/*
 * Holds one memory snapshot as fifteen int measurements plus two optional strings, memInfoJson and
 * memoryStat. Its Builder records each setter call in a nullable wrapper field. build() turns
 * those wrappers into the int fields of a MemoryImpl, after checking that all fifteen ints were
 * given; the two strings may stay null. A Builder can start empty or from an existing Memory,
 * whose getters fill every field, so rebuilding a copy passes the check unchanged. equals and
 * hashCode read the same seventeen fields, so two snapshots with equal values behave alike as map
 * keys or set members.
 */
package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.Session.Event.Memory} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class MemoryImpl extends CrashAnalysisReport.Session.Event.Memory {
    /**
     * The fifteen int fields are the required part of the value: build() refuses to create an
     * instance unless each has been given a value. So there is no unset state for them here, and
     * zero is an ordinary reading.
     */
    private final int totalPss;
    private final int totalSwappablePss;
    private final int totalSharedDirty;
    private final int totalPrivateDirty;
    private final int totalSharedClean;
    private final int totalPrivateClean;
    private final int dalvikPss;
    private final int dalvikPrivateDirty;
    private final int dalvikSharedDirty;
    private final int nativePss;
    private final int nativePrivateDirty;
    private final int nativeSharedDirty;
    private final int otherPss;
    private final int otherPrivateDirty;
    private final int otherSharedDirty;
    /**
     * memInfoJson and memoryStat are optional and may be null; nothing checks or parses their
     * contents, and they are kept exactly as passed to the builder.
     */
    private final String memInfoJson;
    private final String memoryStat;

    /**
     * Private so that instances come only through Builder.build(), which has already rejected any
     * missing int. The argument order must match the call in build(): most arguments share the int
     * type, so swapping two would still compile and silently store values in the wrong fields.
     */
    private MemoryImpl(int totalPss, int totalSwappablePss, int totalSharedDirty, int totalPrivateDirty, int totalSharedClean, int totalPrivateClean, int dalvikPss, int dalvikPrivateDirty, int dalvikSharedDirty, int nativePss, int nativePrivateDirty, int nativeSharedDirty, int otherPss, int otherPrivateDirty, int otherSharedDirty, String memInfoJson, String memoryStat) {
        this.totalPss = totalPss;
        this.totalSwappablePss = totalSwappablePss;
        this.totalSharedDirty = totalSharedDirty;
        this.totalPrivateDirty = totalPrivateDirty;
        this.totalSharedClean = totalSharedClean;
        this.totalPrivateClean = totalPrivateClean;
        this.dalvikPss = dalvikPss;
        this.dalvikPrivateDirty = dalvikPrivateDirty;
        this.dalvikSharedDirty = dalvikSharedDirty;
        this.nativePss = nativePss;
        this.nativePrivateDirty = nativePrivateDirty;
        this.nativeSharedDirty = nativeSharedDirty;
        this.otherPss = otherPss;
        this.otherPrivateDirty = otherPrivateDirty;
        this.otherSharedDirty = otherSharedDirty;
        this.memInfoJson = memInfoJson;
        this.memoryStat = memoryStat;
    }

    /**
     * Each getter returns its stored field directly; no getter computes or normalises a value.
     */
    @Override
    public int getTotalPss() {
        return totalPss;
    }

    @Override
    public int getTotalSwappablePss() {
        return totalSwappablePss;
    }

    @Override
    public int getTotalSharedDirty() {
        return totalSharedDirty;
    }

    @Override
    public int getTotalPrivateDirty() {
        return totalPrivateDirty;
    }

    @Override
    public int getTotalSharedClean() {
        return totalSharedClean;
    }

    @Override
    public int getTotalPrivateClean() {
        return totalPrivateClean;
    }

    @Override
    public int getDalvikPss() {
        return dalvikPss;
    }

    @Override
    public int getDalvikPrivateDirty() {
        return dalvikPrivateDirty;
    }

    @Override
    public int getDalvikSharedDirty() {
        return dalvikSharedDirty;
    }

    @Override
    public int getNativePss() {
        return nativePss;
    }

    @Override
    public int getNativePrivateDirty() {
        return nativePrivateDirty;
    }

    @Override
    public int getNativeSharedDirty() {
        return nativeSharedDirty;
    }

    @Override
    public int getOtherPss() {
        return otherPss;
    }

    @Override
    public int getOtherPrivateDirty() {
        return otherPrivateDirty;
    }

    @Override
    public int getOtherSharedDirty() {
        return otherSharedDirty;
    }

    @Override
    public String getMemInfoJson() {
        return memInfoJson;
    }

    @Override
    public String getMemoryStat() {
        return memoryStat;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // Only another MemoryImpl can be equal: an object of any other subclass of Memory fails
        // this instanceof test even when all its getters return the same values.
        if (!(o instanceof MemoryImpl)) return false;
        MemoryImpl that = (MemoryImpl) o;
        // Ints compare with ==, the two strings with Objects.equals so that two nulls count as
        // equal. A field added to the class has to be added here and in hashCode together, or
        // equal objects could hash differently.
        return totalPss == that.totalPss && totalSwappablePss == that.totalSwappablePss && totalSharedDirty == that.totalSharedDirty && totalPrivateDirty == that.totalPrivateDirty && totalSharedClean == that.totalSharedClean && totalPrivateClean == that.totalPrivateClean && dalvikPss == that.dalvikPss && dalvikPrivateDirty == that.dalvikPrivateDirty && dalvikSharedDirty == that.dalvikSharedDirty && nativePss == that.nativePss && nativePrivateDirty == that.nativePrivateDirty && nativeSharedDirty == that.nativeSharedDirty && otherPss == that.otherPss && otherPrivateDirty == that.otherPrivateDirty && otherSharedDirty == that.otherSharedDirty && Objects.equals(memInfoJson, that.memInfoJson) && Objects.equals(memoryStat, that.memoryStat);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the seventeen values into an array and combines them in this order,
        // so the result depends on field order as well as values.
        return Objects.hash(totalPss, totalSwappablePss, totalSharedDirty, totalPrivateDirty, totalSharedClean, totalPrivateClean, dalvikPss, dalvikPrivateDirty, dalvikSharedDirty, nativePss, nativePrivateDirty, nativeSharedDirty, otherPss, otherPrivateDirty, otherSharedDirty, memInfoJson, memoryStat);
    }

    /**
     * Each setter changes this builder in place and returns it, so calls can be chained. A later
     * call for the same property replaces the earlier value.
     */
    static final class Builder extends CrashAnalysisReport.Session.Event.Memory.Builder {
        /**
         * Wrapper types rather than int so that null can mean never set; a Builder made with the
         * no-argument constructor starts with all seventeen fields null.
         */
        private Integer totalPss;
        private Integer totalSwappablePss;
        private Integer totalSharedDirty;
        private Integer totalPrivateDirty;
        private Integer totalSharedClean;
        private Integer totalPrivateClean;
        private Integer dalvikPss;
        private Integer dalvikPrivateDirty;
        private Integer dalvikSharedDirty;
        private Integer nativePss;
        private Integer nativePrivateDirty;
        private Integer nativeSharedDirty;
        private Integer otherPss;
        private Integer otherPrivateDirty;
        private Integer otherSharedDirty;
        private String memInfoJson;
        private String memoryStat;

        Builder() {
        }

        /**
         * Each int getter result is autoboxed into its wrapper, so a builder started from an
         * existing Memory has every required field set. Since the setters take int and can't store
         * null, build() on such a builder never throws.
         */
        Builder(CrashAnalysisReport.Session.Event.Memory source) {
            this.totalPss = source.getTotalPss();
            this.totalSwappablePss = source.getTotalSwappablePss();
            this.totalSharedDirty = source.getTotalSharedDirty();
            this.totalPrivateDirty = source.getTotalPrivateDirty();
            this.totalSharedClean = source.getTotalSharedClean();
            this.totalPrivateClean = source.getTotalPrivateClean();
            this.dalvikPss = source.getDalvikPss();
            this.dalvikPrivateDirty = source.getDalvikPrivateDirty();
            this.dalvikSharedDirty = source.getDalvikSharedDirty();
            this.nativePss = source.getNativePss();
            this.nativePrivateDirty = source.getNativePrivateDirty();
            this.nativeSharedDirty = source.getNativeSharedDirty();
            this.otherPss = source.getOtherPss();
            this.otherPrivateDirty = source.getOtherPrivateDirty();
            this.otherSharedDirty = source.getOtherSharedDirty();
            this.memInfoJson = source.getMemInfoJson();
            this.memoryStat = source.getMemoryStat();
        }

        /**
         * Taking int means a required property, once set, can never be cleared back to null
         * through the setters.
         */
        @Override
        public CrashAnalysisReport.Session.Event.Memory.Builder setTotalPss(int totalPss) {
            this.totalPss = totalPss;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Memory.Builder setTotalSwappablePss(int totalSwappablePss) {
            this.totalSwappablePss = totalSwappablePss;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Memory.Builder setTotalSharedDirty(int totalSharedDirty) {
            this.totalSharedDirty = totalSharedDirty;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Memory.Builder setTotalPrivateDirty(int totalPrivateDirty) {
            this.totalPrivateDirty = totalPrivateDirty;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Memory.Builder setTotalSharedClean(int totalSharedClean) {
            this.totalSharedClean = totalSharedClean;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Memory.Builder setTotalPrivateClean(int totalPrivateClean) {
            this.totalPrivateClean = totalPrivateClean;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Memory.Builder setDalvikPss(int dalvikPss) {
            this.dalvikPss = dalvikPss;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Memory.Builder setDalvikPrivateDirty(int dalvikPrivateDirty) {
            this.dalvikPrivateDirty = dalvikPrivateDirty;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Memory.Builder setDalvikSharedDirty(int dalvikSharedDirty) {
            this.dalvikSharedDirty = dalvikSharedDirty;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Memory.Builder setNativePss(int nativePss) {
            this.nativePss = nativePss;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Memory.Builder setNativePrivateDirty(int nativePrivateDirty) {
            this.nativePrivateDirty = nativePrivateDirty;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Memory.Builder setNativeSharedDirty(int nativeSharedDirty) {
            this.nativeSharedDirty = nativeSharedDirty;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Memory.Builder setOtherPss(int otherPss) {
            this.otherPss = otherPss;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Memory.Builder setOtherPrivateDirty(int otherPrivateDirty) {
            this.otherPrivateDirty = otherPrivateDirty;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Memory.Builder setOtherSharedDirty(int otherSharedDirty) {
            this.otherSharedDirty = otherSharedDirty;
            return this;
        }

        /**
         * Accepts null, which leaves memInfoJson empty without making build() fail.
         */
        @Override
        public CrashAnalysisReport.Session.Event.Memory.Builder setMemInfoJson(String memInfoJson) {
            this.memInfoJson = memInfoJson;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Memory.Builder setMemoryStat(String memoryStat) {
            this.memoryStat = memoryStat;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Memory build() {
            // Names of unset required properties are collected in declaration order, each prefixed
            // with a space, so one exception reports every gap at once. For example, leaving only
            // totalPss and otherPss unset gives the message "Missing required properties: totalPss
            // otherPss".
            StringBuilder missing = new StringBuilder();
            if (totalPss == null) missing.append(" totalPss");
            if (totalSwappablePss == null) missing.append(" totalSwappablePss");
            if (totalSharedDirty == null) missing.append(" totalSharedDirty");
            if (totalPrivateDirty == null) missing.append(" totalPrivateDirty");
            if (totalSharedClean == null) missing.append(" totalSharedClean");
            if (totalPrivateClean == null) missing.append(" totalPrivateClean");
            if (dalvikPss == null) missing.append(" dalvikPss");
            if (dalvikPrivateDirty == null) missing.append(" dalvikPrivateDirty");
            if (dalvikSharedDirty == null) missing.append(" dalvikSharedDirty");
            if (nativePss == null) missing.append(" nativePss");
            if (nativePrivateDirty == null) missing.append(" nativePrivateDirty");
            if (nativeSharedDirty == null) missing.append(" nativeSharedDirty");
            if (otherPss == null) missing.append(" otherPss");
            if (otherPrivateDirty == null) missing.append(" otherPrivateDirty");
            if (otherSharedDirty == null) missing.append(" otherSharedDirty");
            // Throwing before the constructor call matters: passing a null Integer where the
            // constructor expects int would unbox it and fail with a NullPointerException that
            // names no property.
            if (missing.length() > 0) throw new IllegalStateException("Missing required properties:" + missing);
            // Every Integer here is non-null after the check above, so each is unboxed to int; the
            // two strings go through as they are, null or not.
            return new MemoryImpl(totalPss, totalSwappablePss, totalSharedDirty, totalPrivateDirty, totalSharedClean, totalPrivateClean, dalvikPss, dalvikPrivateDirty, dalvikSharedDirty, nativePss, nativePrivateDirty, nativeSharedDirty, otherPss, otherPrivateDirty, otherSharedDirty, memInfoJson, memoryStat);
        }
    }
}
