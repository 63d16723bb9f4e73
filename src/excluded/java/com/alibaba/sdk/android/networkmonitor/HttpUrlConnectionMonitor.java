/*
 * Tracks each HttpURLConnection as a CallRecord and fills it in from the connection's lifecycle
 * callbacks. Records are held in a map keyed by weak references to the connections. The lifecycle
 * callbacks capture their timestamps on the calling thread where they need one. They then post
 * their work to the single MonitorHandler thread, so updates run one at a time in posting order.
 * cleanup reports and drops records whose connection is gone or that started over five minutes
 * earlier. Foreground and background changes are copied into every open record as events.
 */
package com.alibaba.sdk.android.networkmonitor;

import android.os.SystemClock;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpUrlConnectionMonitor extends NetworkMonitorBase implements MonitorListener {

    /**
     * Holder idiom: the JVM builds INSTANCE on the first getInstance call, and the constructor
     * then registers it with MonitorRegistry.
     */
    public static abstract class MonitorInstanceHolder {
        public static final HttpUrlConnectionMonitor INSTANCE = new HttpUrlConnectionMonitor();
    }

    /**
     * Falls back to "GET" when the connection reports a null or empty method or the call throws,
     * so callers always get a usable method string.
     */
    public static String getRequestMethod(HttpURLConnection connection) {
        try {
            String method = connection.getRequestMethod();
            return TextUtils.isEmpty(method) ? "GET" : method;
        } catch (Throwable t) {
            return "GET";
        }
    }

    /**
     * Maps ConnectionKey to CallRecord. Keys compare by connection identity and do not keep the
     * connection alive.
     */
    public final Map calls = new HashMap();

    public HttpUrlConnectionMonitor() {
        MonitorRegistry.getInstance().addListener(this);
    }

    public static HttpUrlConnectionMonitor getInstance() {
        return MonitorInstanceHolder.INSTANCE;
    }

    /**
     * A fresh ConnectionKey for the same live connection equals the stored one, so lookup works
     * without keeping the original key. The isEmpty check skips building a key when nothing is
     * tracked.
     */
    public CallRecord findCall(HttpURLConnection call) {
        return calls.isEmpty() ? null : (CallRecord) calls.get(new ConnectionKey(call));
    }

    public void register(HttpURLConnection call, CallRecord callRecord) {
        calls.put(new ConnectionKey(call), callRecord);
    }

    public CallRecord removeCall(HttpURLConnection call) {
        return (CallRecord) calls.remove(new ConnectionKey(call));
    }

    /**
     * The transport label and resolved method go to the base-class recordCallStart together with
     * the caller's request id.
     */
    public void onCallStart(final HttpURLConnection call, final String requestId) {
        recordCallStart(call, requestId, "httpurlconnection", getRequestMethod(call));
    }

    /**
     * usingProxy can throw on some connection states, so any failure is treated as no proxy rather
     * than aborting the record.
     */
    public void onConnect(HttpURLConnection call) {
        boolean proxy = false;
        if (call != null) {
            try {
                proxy = call.usingProxy();
            } catch (Throwable ignored) {
                proxy = false;
            }
        }
        recordConnect(call, null, proxy, null);
    }

    public void onProxySelected(HttpURLConnection call, Proxy proxy) {
        recordProxy(call, null, proxy);
    }

    /**
     * Blank info types are dropped before posting. A null info still yields the prefix, e.g. type
     * "dns" with null info adds "dns: ".
     */
    public void onInfo(final HttpURLConnection call, final String infoType, final String info) {
        if (TextUtils.isEmpty(infoType)) {
            return;
        }
        MonitorHandler.getInstance().getHandler().post(new Runnable() {

            public void run() {
                CallRecord callRecord = findCall(call);
                if (callRecord != null) {
                    String text = info == null ? infoType + ": " : infoType + ": " + info;
                    callRecord.addInfo(text);
                }
            }
        });
    }

    public void onRequestHeaders(final HttpURLConnection call, final String requestHeaders) {
        MonitorHandler.getInstance().getHandler().post(new Runnable() {
            public void run() {
                CallRecord callRecord = findCall(call);
                if (callRecord != null) {
                    callRecord.setRequestHeaders(requestHeaders);
                }
            }
        });
    }

    public void onRequestBody(final HttpURLConnection call, final long byteCount) {
        // The time is read before posting, so it marks when the bytes were reported, not when the
        // handler thread got to them.
        final long timestamp = SystemClock.elapsedRealtime();
        MonitorHandler.getInstance().getHandler().post(new Runnable() {

            public void run() {
                CallRecord callRecord = findCall(call);
                if (callRecord != null) {
                    // A size still at 0 means this is the first chunk, so it marks the body start
                    // and adds a "reqBS" event once before the size is updated.
                    if (callRecord.getRequestBodySize() == 0) {
                        callRecord.setRequestBodyStart(timestamp);
                        NetworkEvent evt = new NetworkEvent("reqBS", timestamp);
                        callRecord.addEvent(evt);
                        MonitorLog.log(getTag(), "requestBodyStart: call = " + call.toString());
                    }
                    callRecord.updateRequestBodySize(byteCount);
                }
            }
        });
    }

    public void onRequestBodyEnd(final HttpURLConnection call) {
        final long timestamp = SystemClock.elapsedRealtime();
        MonitorHandler.getInstance().getHandler().post(new Runnable() {
            public void run() {
                CallRecord callRecord = findCall(call);
                // A body end is only recorded when bytes were counted, and the "reqBE" event
                // carries the total size.
                if (callRecord != null && callRecord.getRequestBodySize() > 0) {
                    callRecord.setRequestBodyEnd(timestamp);
                    ByteCountEvent evt = new ByteCountEvent("reqBE", timestamp);
                    evt.setByteCount(callRecord.getRequestBodySize());
                    callRecord.addEvent(evt);
                }
            }
        });
    }

    public void onResponseHeaders(final HttpURLConnection call) {
        MonitorHandler.getInstance().getHandler().post(new Runnable() {
            public void run() {
                CallRecord callRecord = findCall(call);
                if (callRecord != null) {
                    try {
                        // The HTTP code is refreshed on every call even when headers were already
                        // captured; an IOException just leaves the previous code.
                        callRecord.setHttpCode(call.getResponseCode());
                    } catch (IOException ignored) {
                    }
                    // Headers are copied into the record only once per call; later calls only
                    // update the code.
                    if (callRecord.hasResponseHeaders()) {
                        // already received response headers
                        return;
                    }
                    Map responseHeaders = call.getHeaderFields();
                    if (responseHeaders != null && !responseHeaders.isEmpty()) {
                        callRecord.setHasResponseHeaders(true);
                    } else {
                        return;
                    }
                    // HttpURLConnection returns the status line for the null header name; it is
                    // stored first so it precedes the named headers.
                    String statusLine = call.getHeaderField(null);
                    if (!TextUtils.isEmpty(statusLine)) {
                        if (statusLine.startsWith("HTTP/")) {
                            String[] elements = statusLine.split(" ");
                            if (elements != null && elements.length > 0 && !TextUtils.isEmpty(elements[0])) {
                                // For example "HTTP/1.1 200 OK" splits to "HTTP/1.1", stored as
                                // "HTTP_1_1".
                                callRecord.setProtocol(elements[0].replace('/', '_').replace('.', '_'));
                            }
                        }
                        callRecord.addResponseHeader(statusLine);
                    }
                    Set<Map.Entry<String, List<String>>> entrys = responseHeaders.entrySet();
                    for (Map.Entry<String, List<String>> entry : entrys) {
                        String key = entry.getKey();
                        // The null key is the status line, already added above, so it is skipped
                        // here.
                        if (key == null) {
                            continue;
                        }
                        List<String> value = entry.getValue();
                        // Headers with no values still appear as "Name: ". Each value of a
                        // repeated header becomes its own line, e.g. two Set-Cookie values give
                        // two entries.
                        if (value == null || value.isEmpty()) {
                            callRecord.addResponseHeader(key + ": ");
                            continue;
                        }
                        for (String ss : value) {
                            if (TextUtils.isEmpty(ss)) {
                                callRecord.addResponseHeader(key + ": ");
                            } else {
                                callRecord.addResponseHeader(key + ": " + ss);
                            }
                        }
                    }
                }
            }
        });
    }

    public void onResponseBody(final HttpURLConnection call, final long byteCount) {
        final long timestamp = SystemClock.elapsedRealtime();
        MonitorHandler.getInstance().getHandler().post(new Runnable() {
            public void run() {
                CallRecord callRecord = findCall(call);
                if (callRecord != null) {
                    // Same first-chunk rule as the request body: a zero size marks the start and
                    // adds one "resBS" event.
                    if (callRecord.getResponseBodySize() == 0) {
                        callRecord.setResponseBodyStart(timestamp);
                        NetworkEvent evt = new NetworkEvent("resBS", timestamp);
                        callRecord.addEvent(evt);
                        MonitorLog.log(getTag(), "responseBodyStart: call = " + call.toString());
                    }
                    callRecord.updateResponseBodySize(byteCount);
                }
            }
        });

    }

    public void onResponseBodyEnd(final HttpURLConnection call) {
        final long timestamp = SystemClock.elapsedRealtime();
        MonitorHandler.getInstance().getHandler().post(new Runnable() {
            public void run() {
                CallRecord callRecord = findCall(call);
                if (callRecord != null) {
                    // Only a response that delivered bytes gets an end time and a "resBE" event
                    // with the total byte count.
                    if (callRecord.getResponseBodySize() > 0) {
                        callRecord.setResponseBodyEnd(timestamp);
                        ByteCountEvent evt = new ByteCountEvent("resBE", timestamp);
                        evt.setByteCount(callRecord.getResponseBodySize());
                        callRecord.addEvent(evt);
                        MonitorLog.log(getTag(), "responseBodyEnd: call = " + call.toString() + ", byteCount = " + callRecord.getResponseBodySize());
                    }
                }
            }
        });
    }

    @Override
    public String getTag() {
        return "";
    }

    @Override
    public void cleanup() {
        if (!calls.isEmpty()) {
            // The cutoff is 300000 ms before now on the elapsedRealtime clock. With now at
            // 1000000, a record started at 650000 is older than 700000 and gets removed.
            long deathLine = SystemClock.elapsedRealtime() - (5 * 60 * 1000);
            Set<Map.Entry<ConnectionKey, CallRecord>> entrys = calls.entrySet();
            Iterator<Map.Entry<ConnectionKey, CallRecord>> it = entrys.iterator();
            // Removal goes through the iterator so the map can shrink during the walk without a
            // ConcurrentModificationException.
            while (it.hasNext()) {
                Map.Entry<ConnectionKey, CallRecord> entry = it.next();
                CallRecord callRecord = entry.getValue();
                // Null records are dropped without reporting since there is nothing to send.
                if (callRecord == null) {
                    it.remove();
                    continue;
                }
                HttpURLConnection call = (HttpURLConnection) entry.getKey().get();
                // A cleared weak reference means the connection was collected. Its key can no
                // longer be found by lookup, so this walk is the only way the record gets reported
                // and removed.
                if (call == null) {
                    it.remove();
                    reportCall(callRecord);
                    continue;
                }
                // Live connections are still reported once they pass the five-minute cutoff.
                if (callRecord.getStartTime() < deathLine) {
                    it.remove();
                    reportCall(callRecord);
                }
            }
        }
    }

    @Override
    public void onEnterBackground(final long timestamp) {
        MonitorHandler.getInstance().getHandler().post(new Runnable() {
            public void run() {
                dispatchEvent(new ForegroundChangeEvent("f2b", timestamp));
            }
        });
    }

    @Override
    public void onEnterForeground(final long timestamp) {
        MonitorHandler.getInstance().getHandler().post(new Runnable() {
            public void run() {
                dispatchEvent(new ForegroundChangeEvent("b2f", timestamp));
            }
        });
    }

    /**
     * These Object overloads serve the listener interface and cast to HttpURLConnection; any other
     * type fails with ClassCastException.
     */
    @Override
    public void register(Object call, CallRecord callRecord) {
        register((HttpURLConnection) call, callRecord);
    }

    @Override
    public CallRecord getCall(Object call) {
        return this.findCall((HttpURLConnection) call);
    }

    @Override
    public CallRecord removeCall(Object call) {
        return this.removeCall((HttpURLConnection) call);
    }

    /**
     * The same event instance is added to every record still in the map, including records whose
     * connection has been collected but not yet cleaned up.
     */
    public final void dispatchEvent(ForegroundChangeEvent evt) {
        Set<Map.Entry<ConnectionKey, CallRecord>> entrys = calls.entrySet();
        for (Map.Entry<ConnectionKey, CallRecord> entry : entrys) {
            CallRecord callRecord = entry.getValue();
            if (callRecord != null) {
                callRecord.addEvent(evt);
            }
        }
    }

    /**
     * Weak key, so tracking a connection does not stop it from being garbage collected.
     */
    public static class ConnectionKey extends WeakReference {
        public ConnectionKey(HttpURLConnection referent) {
            super(referent);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof ConnectionKey)) {
                return false;
            }

            HttpURLConnection connection = (HttpURLConnection) this.get();
            HttpURLConnection other = (HttpURLConnection) ((ConnectionKey) obj).get();
            if (connection == null) {
                return other == null;
            }

            // Equality is by reference identity of the live connections, not by URL or state.
            return connection == other;
        }

        @Override
        public int hashCode() {
            HttpURLConnection connection = (HttpURLConnection) this.get();
            // Once the referent is cleared the hash becomes 0. The map still holds the entry under
            // its original hash, so only iteration reaches it.
            return connection != null ? connection.hashCode() : 0;
        }
    }

}
