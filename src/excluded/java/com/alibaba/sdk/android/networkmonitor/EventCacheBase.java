/*
 * Keeps in-flight call records in a map keyed by caller-chosen objects, and flushes stale ones
 * through notifyEvent. The constructor registers each instance with the MonitorRegistry singleton,
 * so its foreground and background callbacks stamp a ForegroundChangeEvent onto every cached
 * record.
 */
package com.alibaba.sdk.android.networkmonitor;

import android.os.SystemClock;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class EventCacheBase extends NetworkMonitorBase implements MonitorListener {

    public ConcurrentHashMap<Object, CallRecord> eventCache = null;

    public EventCacheBase() {
        super();
        eventCache = new ConcurrentHashMap<>();
        MonitorRegistry.getInstance().addLifecycleListener(this);
    }

    @Override
    public void cleanup() {
        // The cutoff uses elapsedRealtime, so record start times must come from the same clock;
        // e.g. now 1,000,000 ms gives cutoff 700,000, and a record started at 650,000 is removed
        // and notified.
        long now = SystemClock.elapsedRealtime();
        // records older than five minutes are flushed
        now = now - 5 * 60 * 1000;
        Iterator<Map.Entry<Object, CallRecord>> iterator = eventCache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Object, CallRecord> entry = iterator.next();
            CallRecord record = entry.getValue();
            // A null value is dropped without notification.
            if (record == null) {
                iterator.remove();
            } else {
                if (record.getStartTime() < now) {
                    iterator.remove();
                    notifyEvent(record);
                }
            }
        }
    }

    @Override
    public CallRecord getCached(Object key) {
        // Returns null for an empty map instead of looking up.
        return eventCache != null && !eventCache.isEmpty() ? eventCache.get(key) : null;
    }

    @Override
    public CallRecord removeCached(Object key) {
        return eventCache.remove(key);
    }

    @Override
    public void putCached(Object key, CallRecord v) {
        eventCache.put(key, v);
    }

    @Override
    public void onForeground(long timestamp) {
        // Posting to the shared handler runs the update on that handler's thread rather than the
        // lifecycle caller's.
        MonitorHandler.getInstance().getHandler().post(() -> notifyForegroundChange(new ForegroundChangeEvent("b2f", timestamp)));
    }

    @Override
    public void onBackground(long timestamp) {
        MonitorHandler.getInstance().getHandler().post(() -> notifyForegroundChange(new ForegroundChangeEvent("f2b", timestamp)));
    }

    private void notifyForegroundChange(ForegroundChangeEvent event) {
        Set<Map.Entry<Object, CallRecord>> entries = eventCache.entrySet();
        for (Map.Entry<Object, CallRecord> entry : entries) {
            CallRecord record = entry.getValue();
            if (record != null) {
                record.addEvent(event);
            }
        }
    }
}
