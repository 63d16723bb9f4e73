/*
 * Error event named "encE" that carries a message. The message is added as "msg" only when
 * non-empty.
 */
package com.alibaba.sdk.android.networkmonitor;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event of type encE with an optional message
 */
public class EncryptErrorEvent extends NetworkEvent {
    public String message;

    public EncryptErrorEvent(long timestamp) {
        super("encE", timestamp);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // Empty or null messages are left out rather than written as blank values.
        if (!TextUtils.isEmpty(message)) {
            json.put("msg", message);
        }
        return json;
    }
}
