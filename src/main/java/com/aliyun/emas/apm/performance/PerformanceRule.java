/*
 * EventRule with two extra settings: a minimum interval, defaulting to one minute (60,000 ms), and
 * a per-session event cap, defaulting to 8. Setters store any value given.
 */
package com.aliyun.emas.apm.performance;

import com.aliyun.emas.apm.settings.EventRule;

import java.util.concurrent.TimeUnit;

public class PerformanceRule extends EventRule {
    private long minIntervalMillis = TimeUnit.MINUTES.toMillis(1);
    private int maxEventsPerSession = 8;

    public void setMinIntervalMillis(long minIntervalMillis) {
        this.minIntervalMillis = minIntervalMillis;
    }

    public long getMinIntervalMillis() {
        return minIntervalMillis;
    }

    public void setMaxEventsPerSession(int maxEventsPerSession) {
        this.maxEventsPerSession = maxEventsPerSession;
    }

    public int getMaxEventsPerSession() {
        return maxEventsPerSession;
    }
}
