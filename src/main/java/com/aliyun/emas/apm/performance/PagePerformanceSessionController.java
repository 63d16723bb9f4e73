/*
 * Session controller for page performance events under the event id "page". It wraps the session's
 * events array as the payload, stores no app-execution record, and takes the per-session report
 * threshold from the "page" rule when that rule is a PerformanceRule.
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
import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.settings.SettingProvider;

import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class PagePerformanceSessionController extends SessionController {
    /**
     * Version information.
     **/
    private final Sdk sdk = new Sdk("2.5.0", "ApmPerformance");

    public PagePerformanceSessionController(Context applicationCtx, ApmOptions options,
                                         ApmSession session, StartupTime startupTime,
                                         String apmEndpoint, Logger logger,
                                         Reporter reporter, SettingProvider settingProvider,
                                         ExecutorService executor) {
        super(applicationCtx, options, session, startupTime, apmEndpoint, logger, reporter, settingProvider, executor);
    }

    @Override
    protected JSONObject generatePayload(ReportWithSession reportWithSession) {
        try {
            JSONObject payloadJSON = new JSONObject();
            payloadJSON.put("events", reportWithSession.events);
            return payloadJSON;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    protected String getEventId() {
        return "page";
    }

    @Override
    protected void persistAppExecution(JSONObject payload) {
        return;
    }

    @Override
    public int getReportThreshold() {
        EventRule rule = this.mSettingProvider.getEventRuleSync("page");
        if (rule instanceof PerformanceRule) {
            return ((PerformanceRule) rule).getMaxEventsPerSession();
        }
        return super.getReportThreshold();
    }

    @Override
    protected Sdk getSdk() {
        return sdk;
    }
}
