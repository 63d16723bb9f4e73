// Stand-in for the EMAS APM SDK core's IntervalEventRule (the SDK's core is not available): an event
// rule that also carries how often (ms) its job repeats.
package com.aliyun.emas.apm;

import com.aliyun.emas.apm.settings.EventRule;

public class IntervalEventRule extends EventRule {
    private long interval;

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }
}
