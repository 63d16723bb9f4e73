/*
 * Marks the end of DNS resolution ("dnsE") for a domain. It serializes the resolved addresses as
 * an array of text IPs.
 */
package com.alibaba.sdk.android.networkmonitor;

import java.net.InetAddress;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DNS resolution end event
 */
public class DnsEndEvent extends NetworkEvent {
    /**
     * Raw list that toJson casts element by element to InetAddress; any other element type throws
     * ClassCastException during serialization.
     */
    public List dnsIps;
    public String domain;

    public DnsEndEvent(long timestamp) {
        super("dnsE", timestamp);
    }

    public void setDnsIps(List dnsIps) {
        this.dnsIps = dnsIps;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("domain", domain);
        // A null or empty list omits "dnsIPs" entirely rather than writing an empty array.
        if (dnsIps != null && !dnsIps.isEmpty()) {
            JSONArray array = new JSONArray();
            for (InetAddress ip : (List<InetAddress>) dnsIps) {
                array.put(ip.getHostAddress());
            }
            json.put("dnsIPs", array);
        }
        return json;
    }
}
