/*
 * Describes the device a report came from. Text properties such as manufacturer, os, model,
 * version, language, resolution and brand sit beside number and flag properties: cores, arch,
 * state, ram, disk space, and the jailbroken and simulator flags. The nested Builder holds every
 * primitive property in a boxed field so it can tell unset apart from zero or false. build()
 * rejects the value unless all seven of those have been set, while the text properties stay
 * optional and may be null. Equality and hash cover all fifteen fields.
 */
package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.Device} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class DeviceImpl extends CrashAnalysisReport.Device {
    private final String manufacturer;
    private final String os;
    private final String modelClass;
    private final String model;
    private final String version;
    private final int cores;
    /**
     * Stored as an int rather than text, and no value range is checked anywhere in this class.
     */
    private final int arch;
    private final String language;
    private final String resolution;
    private final String brand;
    private final int state;
    /**
     * ram and diskSpace are longs with no unit or range check; whatever the setter receives,
     * including a negative number, is stored as is.
     */
    private final long ram;
    private final boolean jailbroken;
    private final long diskSpace;
    private final boolean simulator;

    /**
     * Arguments must follow the field order exactly; int, long and String parameters sit side by
     * side, so a swapped value would still compile.
     */
    private DeviceImpl(String manufacturer, String os, String modelClass, String model, String version, int cores, int arch, String language, String resolution, String brand, int state, long ram, boolean jailbroken, long diskSpace, boolean simulator) {
        this.manufacturer = manufacturer;
        this.os = os;
        this.modelClass = modelClass;
        this.model = model;
        this.version = version;
        this.cores = cores;
        this.arch = arch;
        this.language = language;
        this.resolution = resolution;
        this.brand = brand;
        this.state = state;
        this.ram = ram;
        this.jailbroken = jailbroken;
        this.diskSpace = diskSpace;
        this.simulator = simulator;
    }

    @Override
    public String getManufacturer() {
        return manufacturer;
    }

    @Override
    public String getOs() {
        return os;
    }

    @Override
    public String getModelClass() {
        return modelClass;
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public int getCores() {
        return cores;
    }

    @Override
    public int getArch() {
        return arch;
    }

    @Override
    public String getLanguage() {
        return language;
    }

    @Override
    public String getResolution() {
        return resolution;
    }

    @Override
    public String getBrand() {
        return brand;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public long getRam() {
        return ram;
    }

    @Override
    public boolean isJailbroken() {
        return jailbroken;
    }

    @Override
    public long getDiskSpace() {
        return diskSpace;
    }

    @Override
    public boolean isSimulator() {
        return simulator;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // Only DeviceImpl instances can be equal.
        if (!(o instanceof DeviceImpl)) return false;
        DeviceImpl that = (DeviceImpl) o;
        // Primitives are compared with ==, and strings with Objects.equals, so two devices whose
        // manufacturer is null, for example, still count as equal on that field.
        return Objects.equals(manufacturer, that.manufacturer) && Objects.equals(os, that.os) && Objects.equals(modelClass, that.modelClass) && Objects.equals(model, that.model) && Objects.equals(version, that.version) && cores == that.cores && arch == that.arch && Objects.equals(language, that.language) && Objects.equals(resolution, that.resolution) && Objects.equals(brand, that.brand) && state == that.state && ram == that.ram && jailbroken == that.jailbroken && diskSpace == that.diskSpace && simulator == that.simulator;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the seven primitives, so the hash draws on the same fields as equals.
        return Objects.hash(manufacturer, os, modelClass, model, version, cores, arch, language, resolution, brand, state, ram, jailbroken, diskSpace, simulator);
    }

    static final class Builder extends CrashAnalysisReport.Device.Builder {
        private String manufacturer;
        private String os;
        private String modelClass;
        private String model;
        private String version;
        /**
         * Wrapper types let null stand for never set, which a primitive default of 0 or false
         * could not show; setCores(0) counts as set, while never calling setCores does not.
         */
        private Integer cores;
        private Integer arch;
        private String language;
        private String resolution;
        private String brand;
        private Integer state;
        private Long ram;
        private Boolean jailbroken;
        private Long diskSpace;
        private Boolean simulator;

        Builder() {
        }

        /**
         * Each getter on the source returns a primitive or a String, so a builder seeded from an
         * existing device starts with all seven required fields set.
         */
        Builder(CrashAnalysisReport.Device source) {
            this.manufacturer = source.getManufacturer();
            this.os = source.getOs();
            this.modelClass = source.getModelClass();
            this.model = source.getModel();
            this.version = source.getVersion();
            this.cores = source.getCores();
            this.arch = source.getArch();
            this.language = source.getLanguage();
            this.resolution = source.getResolution();
            this.brand = source.getBrand();
            this.state = source.getState();
            this.ram = source.getRam();
            this.jailbroken = source.isJailbroken();
            this.diskSpace = source.getDiskSpace();
            this.simulator = source.isSimulator();
        }

        @Override
        public CrashAnalysisReport.Device.Builder setManufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
            return this;
        }

        @Override
        public CrashAnalysisReport.Device.Builder setOs(String os) {
            this.os = os;
            return this;
        }

        @Override
        public CrashAnalysisReport.Device.Builder setModelClass(String modelClass) {
            this.modelClass = modelClass;
            return this;
        }

        @Override
        public CrashAnalysisReport.Device.Builder setModel(String model) {
            this.model = model;
            return this;
        }

        @Override
        public CrashAnalysisReport.Device.Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        /**
         * Takes a primitive int, so a field once set can be overwritten but never cleared back to
         * null; the other primitive setters behave the same way.
         */
        @Override
        public CrashAnalysisReport.Device.Builder setCores(int cores) {
            this.cores = cores;
            return this;
        }

        @Override
        public CrashAnalysisReport.Device.Builder setArch(int arch) {
            this.arch = arch;
            return this;
        }

        @Override
        public CrashAnalysisReport.Device.Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        @Override
        public CrashAnalysisReport.Device.Builder setResolution(String resolution) {
            this.resolution = resolution;
            return this;
        }

        @Override
        public CrashAnalysisReport.Device.Builder setBrand(String brand) {
            this.brand = brand;
            return this;
        }

        @Override
        public CrashAnalysisReport.Device.Builder setState(int state) {
            this.state = state;
            return this;
        }

        @Override
        public CrashAnalysisReport.Device.Builder setRam(long ram) {
            this.ram = ram;
            return this;
        }

        @Override
        public CrashAnalysisReport.Device.Builder setJailbroken(boolean jailbroken) {
            this.jailbroken = jailbroken;
            return this;
        }

        @Override
        public CrashAnalysisReport.Device.Builder setDiskSpace(long diskSpace) {
            this.diskSpace = diskSpace;
            return this;
        }

        @Override
        public CrashAnalysisReport.Device.Builder setSimulator(boolean simulator) {
            this.simulator = simulator;
            return this;
        }

        @Override
        public CrashAnalysisReport.Device build() {
            // The checks run in field order, and each missing name is appended with a leading
            // space; a builder where only the strings and cores were set fails with "Missing
            // required properties: arch state ram jailbroken diskSpace simulator".
            StringBuilder missing = new StringBuilder();
            if (cores == null) missing.append(" cores");
            if (arch == null) missing.append(" arch");
            if (state == null) missing.append(" state");
            if (ram == null) missing.append(" ram");
            if (jailbroken == null) missing.append(" jailbroken");
            if (diskSpace == null) missing.append(" diskSpace");
            if (simulator == null) missing.append(" simulator");
            if (missing.length() > 0) throw new IllegalStateException("Missing required properties:" + missing);
            // Each wrapper unboxes into a primitive constructor parameter, and the checks above
            // keep that from throwing NullPointerException.
            return new DeviceImpl(manufacturer, os, modelClass, model, version, cores, arch, language, resolution, brand, state, ram, jailbroken, diskSpace, simulator);
        }
    }
}
