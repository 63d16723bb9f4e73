// Stand-in for the EMAS APM SDK core's StartupTime (the SDK's core is not available): the wall-clock
// time the process started, as the app's session and performance code reads it.
package com.aliyun.emas.apm;

public final class StartupTime {
    private final long epochMillis;

    public StartupTime(long epochMillis) {
        this.epochMillis = epochMillis;
    }

    public long getEpochMillis() {
        return epochMillis;
    }
}
