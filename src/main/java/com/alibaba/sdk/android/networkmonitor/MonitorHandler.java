/*
 * Owns one background HandlerThread and a Handler bound to its looper. Posted runnables run
 * serially on that thread, in posting order.
 */
package com.alibaba.sdk.android.networkmonitor;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Internal message handler for monitoring.
 */
public class MonitorHandler {

    public volatile Handler handler;

    public MonitorHandler() {
        HandlerThread ht = new HandlerThread("Network-Monitor-Biz");
        // The thread must be started before getLooper is called; otherwise no looper exists for
        // the Handler to attach to.
        ht.start();
        handler = new Handler(ht.getLooper());
    }

    public static MonitorHandler getInstance() {
        return MonitorHolder.INSTANCE;
    }

    public Handler getHandler() {
        return handler;
    }

    public abstract static class MonitorHolder {
        public static final MonitorHandler INSTANCE = new MonitorHandler();
    }
}
