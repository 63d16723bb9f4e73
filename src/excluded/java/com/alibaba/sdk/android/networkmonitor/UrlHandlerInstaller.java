package com.alibaba.sdk.android.networkmonitor;

import android.os.Build;

import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * URL handler installer. Installs the custom URLStreamHandlerFactory
 * to intercept HttpURLConnection events.
 */
public abstract class UrlHandlerInstaller {

    public static final AtomicBoolean installed = new AtomicBoolean(false);

    /**
     * Perform URL stream handler factory installation.
     * Avoid repeated installation when the factory is already set.
     */
    public static boolean install() {
        // Installation is attempted only up to API level 36.
        if (Build.VERSION.SDK_INT <= 36) {
            // The flag flips before the attempt, so a failed install is never retried.
            if (installed.compareAndSet(false, true)) {
                try {
                    // The JVM allows the factory to be set only once per process. A second call
                    // throws an Error, which is caught below.
                    URL.setURLStreamHandlerFactory(new MonitorUrlStreamHandlerFactory());
                    return true;
                } catch (Error e) {
                    // may already installed custom url stream handler
                    MonitorLog.log("HttpUrlConnectionMonitor", "install failed: " + e.getMessage());
                }
            }
        }
        return false;
    }
}
