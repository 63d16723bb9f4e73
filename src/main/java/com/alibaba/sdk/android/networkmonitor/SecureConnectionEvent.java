/*
 * Event with id "sConE" that records the negotiated TLS version; a null version leaves
 * "tlsVersion" out.
 */
package com.alibaba.sdk.android.networkmonitor;

import org.json.JSONException;
import org.json.JSONObject;

public class SecureConnectionEvent extends NetworkEvent {

    public String tlsVersion;

    public SecureConnectionEvent(long timestamp) {
        super("sConE", timestamp);
    }

    public void setTlsVersion(String tlsVersion) {
        this.tlsVersion = tlsVersion;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return super.toJson().put("tlsVersion", tlsVersion);
    }
}
