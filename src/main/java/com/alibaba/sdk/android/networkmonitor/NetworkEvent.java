/*
 * Base timeline event serialized as "id" and "ts"; subclasses call super.toJson and add their own
 * fields.
 */
package com.alibaba.sdk.android.networkmonitor;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkEvent {
    public String id;

    public long timestamp;

    public NetworkEvent(String id, long timestamp) {
        this.id = id;
        this.timestamp = timestamp;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("id", id)
                .put("ts", timestamp);
    }

    /**
     * False for both null and empty ids.
     */
    public boolean isIdValid() {
        return !TextUtils.isEmpty(id);
    }
}
