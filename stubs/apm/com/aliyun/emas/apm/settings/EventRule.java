// Stand-in for the EMAS APM SDK core's settings.EventRule (the SDK's core is not available): whether
// an event kind is collected and at which sample rate; rule subclasses add their own fields.
package com.aliyun.emas.apm.settings;

public class EventRule {
    private boolean enable;
    private Double sampleRate = 0.0;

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
