// Stand-in for the EMAS APM SDK's remote log level (the SDK's remote log is not available): the
// level of the remote log's own messages, with the android.util.Log priority each is written at.
package com.aliyun.emas.apm.remote.log;

import android.util.Log;

public enum LogLevel {
    V(Log.VERBOSE), D(Log.DEBUG), I(Log.INFO), W(Log.WARN), E(Log.ERROR);

    public final int priority;

    LogLevel(int priority) {
        this.priority = priority;
    }
}
