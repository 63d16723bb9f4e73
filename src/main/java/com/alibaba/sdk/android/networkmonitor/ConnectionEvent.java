/*
 * Event with id "conA" that adds "url" and "ip" to its parent's JSON; a null value leaves its key
 * out.
 */
package com.alibaba.sdk.android.networkmonitor;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionEvent extends ConnectionTypeEvent {

    public String url;

    public String ip;

    public ConnectionEvent(long timestamp) {
        super("conA", timestamp);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return super.toJson().put("url", url).put("ip", ip);
    }
}
