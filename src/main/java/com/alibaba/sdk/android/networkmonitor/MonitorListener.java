/*
 * Visibility callbacks from the registry, timestamped with elapsedRealtime.
 */
package com.alibaba.sdk.android.networkmonitor;

public interface MonitorListener {
    public void onForeground(long timestamp);
    public void onBackground(long timestamp);
}
