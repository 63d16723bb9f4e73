// Stand-in for the EMAS APM SDK's remote log scheduler (the SDK's remote log server is not available):
// spaces task queries at least the minimum interval apart; a query is not sent anywhere, since no
// remote log server can be had, and is only logged.
package com.aliyun.emas.apm.remote.log;

import android.os.SystemClock;

public final class RemoteLogScheduler {
    private static final RemoteLogScheduler INSTANCE = new RemoteLogScheduler();

    private long minIntervalMillis;
    private long lastQueryAt = -1L;

    private RemoteLogScheduler() {
    }

    public static RemoteLogScheduler getInstance() {
        return INSTANCE;
    }

    public synchronized void setMinIntervalMillis(long minIntervalMillis) {
        this.minIntervalMillis = minIntervalMillis;
    }

    public synchronized void requestRemoteLogQuery() {
        long now = SystemClock.elapsedRealtime();
        if (lastQueryAt >= 0 && now - lastQueryAt < minIntervalMillis) {
            return;
        }
        lastQueryAt = now;
        LogRuntime.getInstance().log(LogLevel.D, "remote log query: no remote log server, not sent");
    }
}
