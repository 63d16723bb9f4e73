/*
 * Event with fixed id "conE" for a failed connect attempt, optionally carrying the remote IP and
 * protocol name.
 */
package com.alibaba.sdk.android.networkmonitor;

import android.text.TextUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectErrorEvent extends NetworkEvent {

    public InetSocketAddress remoteAddress;
    public String protocolName;

    public ConnectErrorEvent(long timestamp) {
        super("conE", timestamp);
    }

    public void setRemoteAddress(InetSocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject data = super.toJson();
        if (null != remoteAddress) {
            // getAddress is null for an unresolved socket address, so "ip" is then left out.
            InetAddress inetAddress = remoteAddress.getAddress();
            if (null != inetAddress) {
                data.put("ip", inetAddress.getHostAddress());
            }
        }

        // An empty or null protocol name leaves "networkProtocolName" out.
        if (!TextUtils.isEmpty(protocolName))
            data.put("networkProtocolName", protocolName);
        return data;
    }

}
