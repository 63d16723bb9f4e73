// Stand-in for the EMAS APM SDK's remote log runtime (the SDK's remote log is not available): writes
// the remote log's own messages to logcat, gives the device's utdid, the key the log files would be
// encrypted with (made once per process), and the remote log's life state (0 not started, 1 starting,
// 2 ready). Nothing starts the remote log in this build, so the state stays 0.
package com.aliyun.emas.apm.remote.log;

import android.content.Context;
import android.util.Log;

import com.aliyun.emas.apm.ApmContext;
import com.ut.device.UTDevice;

import java.security.SecureRandom;

public final class LogRuntime {
    private static final String TAG = "Apm-RemoteLog";
    private static final LogRuntime INSTANCE = new LogRuntime();

    private volatile int lifeState;
    private String securityKey;

    private LogRuntime() {
    }

    public static LogRuntime getInstance() {
        return INSTANCE;
    }

    /** Null while Apm has no application context. */
    public static String getUtdid() {
        Context context = ApmContext.getInstance().getApplicationContext();
        return context == null ? null : UTDevice.getUtdid(context);
    }

    public void log(LogLevel level, String message) {
        Log.println(level.priority, TAG, message);
    }

    public void log(LogLevel level, String message, Throwable throwable) {
        Log.println(level.priority, TAG, message + '\n' + Log.getStackTraceString(throwable));
    }

    public int getLifeState() {
        return lifeState;
    }

    /** 16 random characters, the same for the life of the process. */
    public synchronized String getSecurityKey() {
        if (securityKey == null) {
            String chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
            SecureRandom random = new SecureRandom();
            StringBuilder key = new StringBuilder(16);
            for (int i = 0; i < 16; i++) {
                key.append(chars.charAt(random.nextInt(chars.length())));
            }
            securityKey = key.toString();
        }
        return securityKey;
    }
}
