/*
 * Launch event with id "launch". It serializes page name, launch type, a sub-type and a custom-end
 * flag as attributes, and reports no metrics.
 */
package com.aliyun.emas.apm.performance;

import android.text.TextUtils;

import com.aliyun.emas.apm.session.Event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动事件模型，扩展 {@link Event} 并继承父类的 spans 功能。
 * <p>
 * 收集启动过程中各个生命周期阶段的 span，最终序列化为事件上报。
 */
public class LaunchEvent extends Event {
    /**
     * Defaults to 1; only that value causes subLaunchType to be written.
     */
    private int launchType = 1;
    private String pageName;
    private int subLaunchType = 0;
    private boolean customLaunchEnd = false;

    public LaunchEvent() {
        super("launch");
    }

    int getLaunchType() {
        return launchType;
    }

    void setLaunchType(int launchType) {
        this.launchType = launchType;
    }

    @Override
    protected JSONObject getAttributes() throws JSONException {
        JSONObject rt = new JSONObject();
        // A null or empty page name is left out entirely.
        if (!TextUtils.isEmpty(pageName)) {
            rt.put("pageName", pageName);
        }
        rt.put("launchType", launchType);
        if (launchType == 1) {
            rt.put("subLaunchType", subLaunchType);
        }
        // The key is written only when the flag is true, so false is never serialized.
        if (customLaunchEnd) {
            rt.put("customLaunchEnd", true);
        }
        return rt;

    }

    /** 启动过程无度量值字段 */
    @Override
    protected JSONObject getMetrics() {
        return null;
    }

    void setPageName(String pageName) {
        this.pageName = pageName;
    }

    void setSubLaunchType(int subLaunchType) {
        this.subLaunchType = subLaunchType;
    }

    void setCustomLaunchEnd(boolean customLaunchEnd) {
        this.customLaunchEnd = customLaunchEnd;
    }
}
