/*
 * Turns rule JSON into a PerformanceRule, taking the report period in milliseconds (default one
 * minute) and the per-session event cap (default 8). When the JSON is null, the rule keeps its own
 * initial values.
 */
package com.aliyun.emas.apm.performance;

import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.settings.EventRuleTransform;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PagePerformanceRuleTransform implements EventRuleTransform {
    @Override
    public EventRule transformRule(JSONObject ruleJSON) {
        PerformanceRule rule = new PerformanceRule();
        if (ruleJSON != null) {
            //默认1min
            rule.setMinIntervalMillis(ruleJSON.optLong("reportPeriodicity", TimeUnit.MINUTES.toMillis(1)));
            //默认8个
            rule.setMaxEventsPerSession(ruleJSON.optInt("maxEventCount", 8));
        }
        return rule;
    }

}
