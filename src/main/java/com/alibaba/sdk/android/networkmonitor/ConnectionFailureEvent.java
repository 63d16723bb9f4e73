/*
 * Describes a failed connection attempt ("conF") with the target ip, protocol name and the error.
 * The error's message is written as "msg".
 */
package com.alibaba.sdk.android.networkmonitor;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection failure event
 */
public class ConnectionFailureEvent extends NetworkEvent {
    public String ip;
    public String protocolName;
    public Throwable error;

    public ConnectionFailureEvent(long timestamp) {
        super("conF", timestamp);
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        if (!TextUtils.isEmpty(ip)) {
            json.put("ip", ip);
        }
        // org.json removes the key when the value is null, so a missing protocol name or error
        // message leaves that key absent.
        json.put("networkProtocolName", protocolName);
        if (error != null) {
            json.put("msg", error.getMessage());
        }
        return json;
    }
}
