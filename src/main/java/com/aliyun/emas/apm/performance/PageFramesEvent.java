/*
 * Event with id "pageFrames". Page name, scene and the rounded refresh rate are its attributes,
 * and FrameMetrics fields are its metrics.
 */
package com.aliyun.emas.apm.performance;

import android.text.TextUtils;

import com.aliyun.emas.apm.session.Event;

import org.json.JSONException;
import org.json.JSONObject;

public class PageFramesEvent extends Event {
    private String pageName;
    private FrameMetrics frameMetrics;
    private double refreshRateHz;
    private String scene;

    public PageFramesEvent() {
        // 设定事件 ID
        super("pageFrames");
    }

    public void setPageName(String value) {
        this.pageName = value;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    @Override
    protected JSONObject getAttributes() throws JSONException {
        JSONObject attrs = new JSONObject();
        if (!TextUtils.isEmpty(pageName)) {
            attrs.put("pageName", pageName);
        }
        if (!TextUtils.isEmpty(scene)) {
            attrs.put("scene", scene);
        }
        // Always written; it stays 0.0 when setRefreshRateHz was never called.
        attrs.put("deviceRefreshRateHz", refreshRateHz);
        return attrs;
    }

    @Override
    protected JSONObject getMetrics() throws JSONException {
        // With no FrameMetrics set, the event carries no metrics object.
        if (frameMetrics == null) {
            return null;
        }
        JSONObject metrics = new JSONObject();
        metrics.put("fps", frameMetrics.fps);
        metrics.put("totalFrameCount", frameMetrics.totalFrameCount);
        metrics.put("slowFrameCount", frameMetrics.slowFrameCount);
        metrics.put("skipFrameCount", frameMetrics.skipFrameCount);
        metrics.put("frozenFrameCount", frameMetrics.frozenFrameCount);
        return metrics;
    }

    public void setRefreshRateHz(float refreshRateHz) {
        // The float is widened to double before rounding. For example, 59.94 Hz is stored as 59.94
        // rather than as the float's longer binary expansion.
        this.refreshRateHz = roundToTwoDecimals(refreshRateHz);
    }

    public void setFrameMetrics(FrameMetrics frameMetrics) {
        this.frameMetrics = frameMetrics;
    }

    private static double roundToTwoDecimals(double value) {
        return Math.round(value * 100.0) / 100.0;
    }
}
