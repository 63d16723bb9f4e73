// Stand-in for the EMAS APM SDK core's settings.EventRule (the SDK's core is not available): whether
// an event kind (by name) is collected and at which sample rate; rule subclasses add their own fields.
package com.aliyun.emas.apm.settings;

public class EventRule {
    private String name;
    private boolean enable;
    private Double sampleRate = 0.0;
    private Double globalSampleRate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The settings' app-wide sample rate, kept beside the rule's own. */
    public Double getGlobalSampleRate() {
        return globalSampleRate;
    }

    public void setGlobalSampleRate(Double globalSampleRate) {
        this.globalSampleRate = globalSampleRate;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Double getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(Double sampleRate) {
        this.sampleRate = sampleRate;
    }
}
