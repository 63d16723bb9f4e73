/*
 * Base for a timed event that records its own start and end times, a set of named sub-spans and a
 * copy of global key-value attributes, and turns them into one JSON object. Spans are started and
 * ended by name and type, kept in a concurrent map keyed by both, and numbered in start order so
 * toJson can list them in that order. Subclasses add metric and attribute blocks by overriding the
 * four protected hooks, and toJson leaves out any block whose hook returns null.
 */
package com.aliyun.emas.apm.session;

import android.text.TextUtils;

import com.aliyun.emas.apm.SpanKey;
import com.aliyun.emas.apm.keyvalue.CustomKeyValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Event {

    public static final String TYPE_BUILTIN = "builtin";

    private final String name;
    private final String type;
    /**
     * Numbers spans in the order they start; the first span gets 1 because incrementAndGet is
     * used, and the number keeps growing even after removeSpan.
     */
    private final AtomicInteger spanIndex = new AtomicInteger(0);
    /**
     * Keyed by name plus type, so the same name may appear once per type.
     */
    private final Map<SpanKey, Span> subtraces;
    private long startTime;
    private long endTime;
    private List<CustomKeyValue> globalAttributes;

    public Event(String name) {
        this(name, TYPE_BUILTIN);
    }

    public Event(String name, String type) {
        this.name = name;
        this.type = type;
        this.subtraces = new ConcurrentHashMap<>();
    }

    public void startSpan(String pageName, long startTime) {
        startSpan(pageName, TYPE_BUILTIN, startTime);
    }

    public void endSpan(String pageName, long endTime) {
        endSpan(pageName, TYPE_BUILTIN, endTime);
    }

    /**
     * Synchronized so the duplicate check and the insert cannot interleave between threads; a
     * second start for an existing name and type, or any start once 128 spans are held, is
     * silently dropped and the first span's start time is kept.
     */
    public synchronized void startSpan(String suName, String suType, long startTime) {
        if (findSpan(suName, suType) != null || subtraces.size() >= 128) {
            return;
        }
        final Span span = new Span();
        span.index = spanIndex.incrementAndGet();
        span.name = suName;
        span.type = suType;
        span.startTime = startTime;
        // Thread names are recorded only for spans whose type is not the built-in one.
        if (!TextUtils.equals(suType, TYPE_BUILTIN)) {
            span.startThread = Thread.currentThread().getName();
        }
        subtraces.put(new SpanKey(suName, suType), span);
    }

    /**
     * An unknown name and type does nothing. A non-built-in span takes the end time of every call,
     * so the last end wins; a built-in span keeps only its first non-zero end time, because later
     * calls see endTime already set. Example: ending a built-in span at 50 and then at 80 leaves
     * 50.
     */
    public void endSpan(String suName, String suType, long endTime) {
        final Span span = findSpan(suName, suType);
        if (span != null) {
            if (!TextUtils.equals(suType, TYPE_BUILTIN)) {
                span.endTime = endTime;
                span.endThread = Thread.currentThread().getName();
            } else if (span.endTime == 0) {
                span.endTime = endTime;
            }
        }
    }

    public Span findSpan(String suName, String suType) {
        final SpanKey spanKey = new SpanKey(suName, suType);
        final Span span = subtraces.get(spanKey);
        return span;
    }

    public void removeSpan(String suName, String suType) {
        final SpanKey spanKey = new SpanKey(suName, suType);
        subtraces.remove(spanKey);
    }

    /**
     * Hooks for subclasses; the default null makes toJson omit the matching block.
     */
    protected JSONObject getMetrics() throws JSONException {
        return null;
    }

    protected JSONObject getAttributes() throws JSONException {
        return null;
    }

    protected JSONObject getCustomMetrics() throws JSONException {
        return null;
    }

    protected JSONObject getCustomAttributes() throws JSONException {
        return null;
    }

    public String getName() {
        return name;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Stores new CustomKeyValue copies in a new list, so later changes to the caller's list or
     * entries do not reach this event; null entries are dropped, and a null or empty list clears
     * the attributes.
     */
    public void setGlobalAttributes(List<CustomKeyValue> customKeyValues) {
        if (customKeyValues != null && !customKeyValues.isEmpty()) {
            List<CustomKeyValue> copies = new ArrayList<>(customKeyValues.size());
            CustomKeyValue copy;
            for (CustomKeyValue kv : customKeyValues) {
                if (kv != null) {
                    copy = new CustomKeyValue(kv.getKey(), kv.getValue());
                    copies.add(copy);
                }
            }
            globalAttributes = copies;
        } else {
            globalAttributes = null;
        }
    }

    /**
     * Fixed fields go first, then each non-null hook block, then spans, then global attributes;
     * empty span and attribute collections produce no key at all.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", name);
        jsonObject.put("type", type);
        jsonObject.put("startTime", startTime);
        jsonObject.put("endTime", endTime);
        JSONObject detailJson;
        detailJson = getMetrics();
        if (null != detailJson) {
            jsonObject.put("metrics", detailJson);
        }
        detailJson = getAttributes();
        if (null != detailJson) {
            jsonObject.put("attributes", detailJson);
        }
        detailJson = getCustomMetrics();
        if (null != detailJson) {
            jsonObject.put("customMetrics", detailJson);
        }
        detailJson = getCustomAttributes();
        if (null != detailJson) {
            jsonObject.put("customAttributes", detailJson);
        }
        if (subtraces != null && !subtraces.isEmpty()) {
            List<Span> sortedSubtraces;
            sortedSubtraces = new ArrayList<>(subtraces.values());
            // Map order is arbitrary, so spans are sorted by their start index; spans started as
            // A, B, C come out in that order whatever their hash order.
            Collections.sort(sortedSubtraces, (a, b) -> Long.compare(a.index, b.index));
            final JSONArray array = new JSONArray();
            for (Span span : sortedSubtraces) {
                final JSONObject spanObject = new JSONObject();
                spanObject.put("name", span.name);
                spanObject.put("type", span.type);
                spanObject.put("startTime", span.startTime);
                spanObject.put("endTime", span.endTime);
                final JSONObject attributesObject = new JSONObject();
                if (!TextUtils.isEmpty(span.startThread)) {
                    attributesObject.put("startThread", span.startThread);
                }
                if (!TextUtils.isEmpty(span.endThread)) {
                    attributesObject.put("endThread", span.endThread);
                }
                // A span with no recorded thread names, such as any built-in span, gets no
                // attributes key.
                if (attributesObject.length() > 0) {
                    spanObject.put("attributes", attributesObject);
                }
                array.put(spanObject);
            }
            jsonObject.put("subtraces", array);
        }
        if (globalAttributes != null && !globalAttributes.isEmpty()) {
            final JSONObject globalAttributesObject = new JSONObject();
            for (CustomKeyValue cv : globalAttributes) {
                // Entries with the same key overwrite one another, so the last one in the list
                // wins.
                globalAttributesObject.put(cv.getKey(), cv.getValue());
            }
            jsonObject.put("globalAttributes", globalAttributesObject);
        }

        return jsonObject;
    }

}
