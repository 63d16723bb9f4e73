/*
 * Generic named event that adds an integer "connection" value to the base JSON.
 */
package com.alibaba.sdk.android.networkmonitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event carrying a connection value
 */
public class ConnectionTypeEvent extends NetworkEvent {

    public int connectionType;

    public ConnectionTypeEvent(String name, long timestamp) {
        super(name, timestamp);
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // Always written, so a type never set serializes as 0.
        json.put("connection", connectionType);
        return json;
    }
}
