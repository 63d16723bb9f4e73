/*
 * Network event that adds the byte count in "length" to the base id and timestamp.
 */
package com.alibaba.sdk.android.networkmonitor;

import org.json.JSONException;
import org.json.JSONObject;

public class ByteCountEvent extends NetworkEvent {

    public long length;

    public ByteCountEvent(String id, long timestamp) {
        super(id, timestamp);
    }

    public void setLength(long length) {
        this.length = length;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject data = super.toJson();

        data.put("length", length);
        return data;
    }

}
