/*
 * Event with id "reqHS" that records the request method; a null method leaves "method" out.
 */
package com.alibaba.sdk.android.networkmonitor;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHeaderEvent extends NetworkEvent {

    public String method;

    public RequestHeaderEvent(long timestamp) {
        super("reqHS", timestamp);
    }

    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return super.toJson().put("method", method);
    }
}
