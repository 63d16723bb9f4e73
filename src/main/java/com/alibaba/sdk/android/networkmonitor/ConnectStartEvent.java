/*
 * Records a connection-start event ("conS") with the remote address and proxy in use. It adds the
 * address as "ip" and the proxy description to the base JSON.
 */
package com.alibaba.sdk.android.networkmonitor;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection start event
 */
public class ConnectStartEvent extends NetworkEvent {
    public InetSocketAddress remoteAddress;
    public Proxy proxy;

    public ConnectStartEvent(long timestamp) {
        super("conS", timestamp);
    }

    public void setRemoteAddress(InetSocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // "ip" appears only for resolved addresses; an unresolved InetSocketAddress has no
        // InetAddress. The proxy is written as its toString, e.g. "DIRECT" for no proxy.
        if (remoteAddress != null) {
            InetAddress address = remoteAddress.getAddress();
            if (address != null) {
                json.put("ip", address.getHostAddress());
            }
        }
        if (proxy != null) {
            json.put("proxy", proxy.toString());
        }
        return json;
    }
}
