/*
 * Java wrapper over a native log engine, kept behind one static handle where 0 means not open.
 * appenderOpen loads the library, gathers key material from SecretKeyManager and LogRuntime,
 * creates the engine, registers a sink for native diagnostics and sets the level. appenderClose
 * destroys the engine. dispatch writes straight to the engine once LogRuntime reports life state
 * 2. Before that it buffers up to 100 entries, which flushInitCache replays in order. Methods that
 * use the handle synchronize on the class, while the buffer has its own lock.
 */
package com.aliyun.emas.apm.remote.log.internal.jni;

import android.text.TextUtils;
import android.util.Log;

import com.aliyun.emas.apm.remote.log.LogLevel;
import com.aliyun.emas.apm.remote.log.LogRuntime;
import com.aliyun.emas.apm.remote.log.SecretKeyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple wrapper for TLog native library.
 */
public class TLogNative {

    /**
     * One buffered dispatch call, holding its arguments until they can be written.
     */
    static class LogCacheEntry {
        public int level;
        public String tag;
        public String prefix;
        public String function;
        public String message;
    }

    /**
     * 初始化缓存最大容量常量（100条日志）
     */
    private static final int MAX_CACHE_CAPACITY = 100;
    /**
     * Guards sInitCache and sInitCacheDropCount apart from the class lock, so buffering never
     * waits on a native call.
     */
    private static final Object INIT_CACHE_LOCK = new Object();
    private static final List<LogCacheEntry> sInitCache = new ArrayList<>();

    /**
     * Per-thread flag that is set while the sink forwards a native line into LogRuntime.
     */
    private static final ThreadLocal<Boolean> IN_NATIVE_LOG_CALLBACK = new ThreadLocal<>();

    private static final NativeLogSink DEFAULT_NATIVE_LOG_SINK = new NativeLogSink() {
        @Override
        public void onNativeLog(String logLine) {
            if (logLine == null) {
                return;
            }
            // A nested call on the same thread writes to the platform log instead of entering
            // LogRuntime again.
            if (Boolean.TRUE.equals(IN_NATIVE_LOG_CALLBACK.get())) {
                Log.w("Apm-RemoteLog", logLine);
                return;
            }
            // 在一小段范围内置线程内标识位，防止潜在的无限递归
            IN_NATIVE_LOG_CALLBACK.set(Boolean.TRUE);
            try {
                LogRuntime.getInstance().log(LogLevel.W, logLine);
            } finally {
                // Removing the flag in finally clears it even if logging throws, so later
                // callbacks on this thread forward normally.
                IN_NATIVE_LOG_CALLBACK.remove();
            }
        }
    };

    /**
     * Counts entries evicted from the full buffer, and is never reset here.
     */
    private static int sInitCacheDropCount = 0;
    /**
     * Handle to the native engine, where 0 means none. Every native call that takes it first
     * checks for 0.
     */
    private static long sNativeHandle = 0L;

    public static synchronized void appenderClose() {
        if (sNativeHandle == 0) {
            return;
        }
        try {
            // The sink is unregistered before the engine is destroyed, so native code stops
            // calling back into Java. The handle returns to 0 only if both calls succeed.
            nativeSetJavaLogSink(null);
            nativeDestroyEngine(sNativeHandle);
            sNativeHandle = 0;
        } catch (Throwable e) {
            LogRuntime.getInstance().log(LogLevel.E,"appenderClose failure", e);
        }
    }

    public static synchronized void appenderFlushData() {
        // A flush with no engine open does nothing, and a native failure is logged, not thrown.
        if (sNativeHandle != 0) {
            try {
                nativeFlush(sNativeHandle);
            } catch (UnsatisfiedLinkError e) {
                LogRuntime.getInstance().log(LogLevel.E, "appenderFlushData failure, unsatisfied link error", e);
            } catch (Exception e) {
                LogRuntime.getInstance().log(LogLevel.E, "appenderFlushData failure", e);
            }
        }
    }

    /**
     * 初始化 Native 日志引擎。
     * 动态库加载失败时不抛异常，仅记录错误日志。
     *
     * @param level        日志等级
     * @param pathCacheDir 缓存路径
     * @param pathLogDir   日志路径
     * @param option       传给 native 引擎的配置值
     */
    public static synchronized void appenderOpen(int level, String pathCacheDir, String pathLogDir, long option) {
        // A second open while the handle is set is ignored, so reopening requires appenderClose
        // first.
        if (sNativeHandle != 0) {
            LogRuntime.getInstance().log(LogLevel.W, "appenderOpen called but engine is already initialized. Ignoring.");
            return;
        }

        try {
            // If loading fails the handle stays 0, so every later write and setting call does
            // nothing.
            System.loadLibrary("emas_rlog");
        } catch (Throwable e) {
            LogRuntime.getInstance().log(LogLevel.E, "load emas_rlog library failed", e);
            return;
        }

        try {
            String privatekey = getSecurityKey();
            // Returns null if the RSA encryption throws, and the emptiness check below then
            // rejects that null.
            String keyLengthOfSecretKey = getRc4EncryptSecretyKeyValue();
            String keyValueOfAppKey = getRsaPublicKeyMd5Value();

            if (TextUtils.isEmpty(privatekey) || TextUtils.isEmpty(keyLengthOfSecretKey) || TextUtils.isEmpty(keyValueOfAppKey)) {
                LogRuntime.getInstance().log(LogLevel.E, "appenderOpen failed: missing critical secret keys.");
                return;
            }
            // Null directories become empty strings before they are passed to native code.
            pathCacheDir  = (pathCacheDir  == null) ? "" : pathCacheDir;

            pathLogDir  = (pathLogDir  == null) ? "" : pathLogDir;

            // 500 * 1024 = 512000 bytes.
            int maxFileSizeInStoreTlog = 500 * 1024;

            // By argument position, 512000 goes to maxCacheBytes, option to maxFileSizePerDay and
            // privatekey to platformAndVersion. (int) option keeps only the low 32 bits.
            sNativeHandle = nativeCreateEngine(pathCacheDir,
                    maxFileSizeInStoreTlog,
                    (int) option,
                    pathLogDir,
                    privatekey,
                    keyLengthOfSecretKey,
                    keyValueOfAppKey);

            // A 0 handle means creation failed, and then neither the sink nor the level is set.
            if (sNativeHandle == 0) {
                LogRuntime.getInstance().log(LogLevel.E, "nativeCreateEngine returned 0 handle");
                return;
            }

            // A failed sink registration is only a warning, and the engine stays open.
            try {
                nativeSetJavaLogSink(DEFAULT_NATIVE_LOG_SINK);
            } catch (Throwable e) {
                LogRuntime.getInstance().log(LogLevel.W, "register native log sink failed", e);
            }

            // This comes after the handle is stored, because setLogLevel does nothing while the
            // handle is 0.
            setLogLevel(level);
        } catch (Throwable e) {
            LogRuntime.getInstance().log(LogLevel.E, "appenderOpen exception", e);
        }
    }

    public static void dispatch(int level, String thisTag, String timePrefix, String frame, String message) {
        // Only life state 2 writes directly. The buffer is drained first, so earlier lines reach
        // the engine before this one.
        if (LogRuntime.getInstance().getLifeState() == 2) {
            flushInitCache();
            logWrite(level, thisTag, timePrefix, frame, message);
        } else {
            synchronized (INIT_CACHE_LOCK) {
                // At capacity the oldest entry is evicted, keeping the newest 100. A warning is
                // logged on the 1st drop and then on every 100th, such as the 100th and the 200th.
                if (sInitCache.size() >= MAX_CACHE_CAPACITY) {
                    try {
                        sInitCache.remove(0);
                        sInitCacheDropCount++;
                        if (sInitCacheDropCount == 1 || sInitCacheDropCount % MAX_CACHE_CAPACITY == 0) {
                            LogRuntime.getInstance().log(LogLevel.W, "init cache full, dropping oldest log. droppedCount=" + sInitCacheDropCount);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                LogCacheEntry cacheEntry = new LogCacheEntry();
                cacheEntry.level = level;
                cacheEntry.tag = thisTag;
                cacheEntry.prefix = timePrefix;
                cacheEntry.function = frame;
                cacheEntry.message = message;

                sInitCache.add(cacheEntry);
            }
        }
    }

    /**
     * Copies and clears the buffer under the lock, then writes outside it, so dispatch is never
     * blocked by native writes. Entries keep their order. If no engine is open, logWrite skips
     * each entry and it is lost.
     */
    public static void flushInitCache() {
        List<LogCacheEntry> cacheEntries = null;
        synchronized (INIT_CACHE_LOCK) {
            if (!sInitCache.isEmpty()) {
                cacheEntries = new ArrayList<>(sInitCache);
                sInitCache.clear();
            }
        }
        if (cacheEntries != null) {
            LogRuntime.getInstance().log(LogLevel.D, "start flush log cache");
            for (LogCacheEntry entry : cacheEntries) {
                logWrite(entry.level, entry.tag, entry.prefix, entry.function, entry.message);
            }
        }
    }

    /**
     * When encryption throws, the error is logged and null is returned.
     */
    public static String getRc4EncryptSecretyKeyValue() {
        try {
            return SecretKeyManager.getInstance().encrypt(LogRuntime.getInstance().getSecurityKey());
        } catch (Exception e) {
            LogRuntime.getInstance().log(LogLevel.E, "please check rsa key", e);
        }
        return null;
    }

    public static String getRsaPublicKeyMd5Value() {
        return SecretKeyManager.getInstance().getRsaPublicKeyMd5();
    }

    public static String getSecurityKey() {
        return LogRuntime.getInstance().getSecurityKey();
    }

    /**
     * True from a successful appenderOpen until appenderClose clears the handle.
     */
    public static boolean isSoOpen() {
        return sNativeHandle != 0L;
    }

    /**
     * 列出日志存储目录下最近 N 天的日志文件。
     * 引擎未初始化或 days<=0 时返回空数组。
     */
    public static synchronized String[] listRecentDaysFiles(int days) {
        if (sNativeHandle == 0L || days <= 0) {
            return new String[0];
        }
        String[] result = nativeListRecentDaysFiles(sNativeHandle, days);
        // A null array from native code becomes an empty array, so callers can iterate without a
        // null check.
        return result == null ? new String[0] : result;
    }

    /**
     * 列出日志存储目录下指定时间范围内的日志文件。
     * 引擎未初始化或 fromTs > toTs 时返回空数组。
     */
    public static synchronized String[] listTimeRangeFiles(long fromTs, long toTs) {
        if (sNativeHandle == 0L || fromTs > toTs) {
            return new String[0];
        }
        String[] result = nativeListTimeRangeFiles(sNativeHandle, fromTs, toTs);
        return result == null ? new String[0] : result;
    }

    /**
     * Every write passes through here, including replayed cache entries. Any Throwable from native
     * code is printed, not propagated, so logging never throws to callers.
     */
    private static synchronized void logWrite(int level, String thisTag, String timePrefix, String frame, String message) {
        if (sNativeHandle != 0) {
            try {
                // traceId 固定传空串
                String traceId = "";
                // By argument position, frame goes to classname, thisTag to threadName and
                // timePrefix to tag.
                nativeWriteLog(sNativeHandle,
                        toEngineLogLevel(level),
                        frame,
                        thisTag,
                        timePrefix,
                        message,
                        traceId);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set log level for appender
     *
     * @param level log level
     */
    public static synchronized void setLogLevel(int level) {
        if (sNativeHandle == 0) {
            return;
        }
        nativeSetLogLevel(sNativeHandle, toEngineLogLevel(level));
    }

    /**
     * Maps platform Log priorities to engine levels: ERROR 0, INFO and WARN both 1, DEBUG 2,
     * VERBOSE 3, and any other value, such as ASSERT, 4.
     */
    private static int toEngineLogLevel(int level) {
        switch (level) {
            case Log.VERBOSE:
                return 3;
            case Log.DEBUG:
                return 2;
            case Log.INFO:
            case Log.WARN:
                return 1;
            case Log.ERROR:
                return 0;
            default:
                return 4;
        }
    }

    private static native long nativeCreateEngine(String cacheDir,
                                                  int maxCacheBytes,
                                                  int maxFileSizePerDay,
                                                  String logDir,
                                                  String platformAndVersion,
                                                  String keyLengthOfSecretKey,
                                                  String keyValueOfAppKey);

    private static native void nativeSetJavaLogSink(NativeLogSink sink);

    private static native void nativeDestroyEngine(long handle);

    private static native void nativeFlush(long handle);

    private static native void nativeSetLogLevel(long handle, int logLevel);

    private static native String[] nativeListRecentDaysFiles(long handle, int lastDays);

    private static native String[] nativeListTimeRangeFiles(long handle, long fromTs, long toTs);

    private static native void nativeWriteLog(long handle,
                                              int logLevel,
                                              String classname,
                                              String threadName,
                                              String tag,
                                              String message,
                                              String traceId);
}
