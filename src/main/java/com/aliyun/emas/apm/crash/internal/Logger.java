/*
 * A logging facade kept in static fields that forwards the v, d, i, w and e calls to a delegate
 * taken from the platform logger under the tag "CrashAnalysis". Until setLogger has run, the
 * delegate is null and every level call is dropped. The int-priority log overloads never forward
 * anything, whatever flag is passed. Each one-argument level method calls its two-argument form
 * with a null Throwable.
 */
package com.aliyun.emas.apm.crash.internal;

public class Logger {

    static com.aliyun.emas.apm.logger.Logger delegate = null;
    static Logger instance = null;

    public void log(int priorty, String message) {
        log(priorty, message, false);
    }

    public void log(int priorty, String message, boolean printMessage) {
        // Intentionally does nothing.
    }

    public void v(String message) {
        v(message, null);
    }

    public void v(String message, Throwable tr) {
        if (delegate != null) {
            delegate.v(message, tr);
        }
    }

    public void d(String message) {
        d(message, null);
    }

    public void d(String message, Throwable tr) {
        if (delegate != null) {
            delegate.d(message, tr);
        }
    }

    public void i(String message) {
        i(message, null);
    }

    public void i(String message, Throwable tr) {
        if (delegate != null) {
            delegate.i(message, tr);
        }
    }

    public void w(String message) {
        w(message, null);
    }

    public void w(String message, Throwable tr) {
        if (delegate != null) {
            delegate.w(message, tr);
        }
    }

    public void e(String message) {
        e(message, null);
    }

    public void e(String message, Throwable tr) {
        if (delegate != null) {
            delegate.e(message, tr);
        }
    }

    public static void setLogger(com.aliyun.emas.apm.logger.Logger logger) {
        // Dereferences the argument, so passing null throws a NullPointerException. A later call
        // replaces the delegate rather than adding a second one.
        delegate = logger.getLogger("CrashAnalysis");
    }

    public static Logger getLogger() {
        // Every Logger reads the same static delegate, so the cached instance behaves the same as
        // any other one would.
        if (instance == null) {
            instance = new Logger();
        }

        return instance;
    }
}
