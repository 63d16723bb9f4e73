// Stand-in for the EMAS APM SDK core's InternalLogger (the SDK's core is not available): writes to
// android.util.Log under its tag, at or above one level shared by every instance.
package com.aliyun.emas.apm;

import android.util.Log;

public final class InternalLogger {
    private static volatile int logLevel = Log.INFO;

    private final String tag;

    public InternalLogger(String tag) {
        this.tag = tag;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    private boolean enabled(int level) {
        return level >= logLevel;
    }

    public void verbose(String msg) {
        verbose(msg, null);
    }

    public void verbose(String msg, Throwable e) {
        if (enabled(Log.VERBOSE)) Log.v(tag, msg, e);
    }

    public void debug(String msg) {
        debug(msg, null);
    }

    public void debug(String msg, Throwable e) {
        if (enabled(Log.DEBUG)) Log.d(tag, msg, e);
    }

    public void info(String msg) {
        info(msg, null);
    }

    public void info(String msg, Throwable e) {
        if (enabled(Log.INFO)) Log.i(tag, msg, e);
    }

    public void warn(String msg) {
        warn(msg, null);
    }

    public void warn(String msg, Throwable e) {
        if (enabled(Log.WARN)) Log.w(tag, msg, e);
    }

    public void error(String msg) {
        error(msg, null);
    }

    public void error(String msg, Throwable e) {
        if (enabled(Log.ERROR)) Log.e(tag, msg, e);
    }
}
