// Stand-in for the EMAS APM SDK core's logger.Logger interface (the SDK's core is not available): the
// levels the app's APM code logs at, and a child logger per tag (TaggedLogger implements it).
package com.aliyun.emas.apm.logger;

public interface Logger {
    Logger getLogger(String tag);

    void v(String msg);

    void v(String msg, Throwable e);

    void d(String msg);

    void d(String msg, Throwable e);

    void i(String msg);

    void i(String msg, Throwable e);

    void w(String msg);

    void w(String msg, Throwable e);

    void e(String msg);

    void e(String msg, Throwable e);
}
