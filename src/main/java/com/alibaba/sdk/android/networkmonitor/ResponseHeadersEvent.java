/*
 * Carries a headers string and an HTTP code, e.g. for response headers. It serializes both, plus
 * the header byte length.
 */
package com.alibaba.sdk.android.networkmonitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Headers event with an optional HTTP code
 */
public class ResponseHeadersEvent extends NetworkEvent {
    public String headers;
    public int httpCode;

    public ResponseHeadersEvent(String name, long timestamp) {
        super(name, timestamp);
    }

    public void setHeaders(String headers) {
        this.headers = headers;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        if (headers != null) {
            json.put("headers", headers);
            // Length is in bytes, not characters. Android's default charset is UTF-8, so "a: b"
            // gives 4, while non-ASCII text counts more.
            json.put("length", headers.getBytes().length);
        }
        // A code of 0, the default when none was set, is omitted from the JSON.
        if (httpCode > 0) {
            json.put("httpCode", httpCode);
        }
        return json;
    }
}
