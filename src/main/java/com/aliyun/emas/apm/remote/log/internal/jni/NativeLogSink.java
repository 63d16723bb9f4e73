package com.aliyun.emas.apm.remote.log.internal.jni;

/**
 * 接收 native 侧回调的日志行。
 */
public interface NativeLogSink {

    /**
     * Receives one line from the native side. The default sink ignores a null line.
     */
    void onNativeLog(String logLine);
}
