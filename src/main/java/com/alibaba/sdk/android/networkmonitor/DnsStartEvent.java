/*
 * Marks the start of DNS resolution ("dnsS") and adds the looked-up domain.
 */
package com.alibaba.sdk.android.networkmonitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DNS resolution start event
 */
public class DnsStartEvent extends NetworkEvent {

    public String domain;

    public DnsStartEvent(long timestamp) {
        super("dnsS", timestamp);
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // A null domain makes org.json drop the key, so the output then has only the base fields.
        json.put("domain", domain);
        return json;
    }
}
