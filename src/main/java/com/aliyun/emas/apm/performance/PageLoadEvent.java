/*
 * Page-load event of type "pageLoad". Its only attribute is the page name, which is added when it
 * is not empty, and it reports no metrics; its timing comes from the start time, end time and
 * spans set on the base event.
 */
package com.aliyun.emas.apm.performance;

import android.text.TextUtils;

import com.aliyun.emas.apm.session.Event;

import org.json.JSONException;
import org.json.JSONObject;

public class PageLoadEvent extends Event {
    private String pageName;

    public PageLoadEvent() {
        super("pageLoad");
    }

    void setPageName(String pageName) {
        this.pageName = pageName;
    }

    @Override
    protected JSONObject getAttributes() throws JSONException {
        JSONObject json = new JSONObject();
        if (!TextUtils.isEmpty(pageName)) {
            json.put("pageName", pageName);
        }
        return json;
    }

    @Override
    protected JSONObject getMetrics() {
        return null;
    }
}
