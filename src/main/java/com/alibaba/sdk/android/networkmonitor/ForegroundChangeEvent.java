/*
 * Visibility-change marker appended to every cached call record.
 */
package com.alibaba.sdk.android.networkmonitor;

public class ForegroundChangeEvent extends NetworkEvent {

    public ForegroundChangeEvent(String id, long timestamp) {
        super(id, timestamp);
    }
}
