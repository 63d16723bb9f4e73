/*
 * SessionController for startup events. It tags reports with its own Sdk name and version, wraps
 * report events in a payload under "events", and overrides persistAppExecution with an empty body.
 */
package com.aliyun.emas.apm.performance;

import android.content.Context;

import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.report.Sdk;
import com.aliyun.emas.apm.session.ReportWithSession;
import com.aliyun.emas.apm.session.SessionController;
import com.aliyun.emas.apm.settings.SettingProvider;

import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class PerformanceSessionController extends SessionController {
    private final Sdk sdk;

    public PerformanceSessionController(Context context, ApmOptions apmOptions, ApmSession apmSession, StartupTime startupTime, String appVersion, Logger logger, Reporter reporter, SettingProvider settingProvider, ExecutorService executor) {
        super(context,apmOptions,apmSession,startupTime,appVersion,logger,reporter,settingProvider,executor);
        // Built once per controller, and returned unchanged by every getSdk call.
        this.sdk = new Sdk("2.5.0","ApmPerformance");
    }

    @Override
    protected String getEventId() {
        return "startup";
    }

    @Override
    protected Sdk getSdk() {
        return sdk;
    }

    @Override
    protected void persistAppExecution(JSONObject jsonObject) {

    }

    @Override
    protected JSONObject generatePayload(ReportWithSession report) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("events",report.events);
            // The payload holds only the events array and adds no other fields.
            return payload;
        } catch (JSONException e) {
            // A JSONException yields null instead of a partial payload.
            return null;
        }
    }

    /**
     * startup 类型事件单条事件即上报.
     */
    @Override
    public int getReportThreshold() {
        return 1;
    }

}
