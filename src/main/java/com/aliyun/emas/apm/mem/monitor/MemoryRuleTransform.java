/*
 * Turns a JSON settings object into a MemoryRule, copying only the threshold keys that are
 * present. A null object yields a rule with its default values.
 */
package com.aliyun.emas.apm.mem.monitor;

import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.settings.EventRuleTransform;

import org.json.JSONException;
import org.json.JSONObject;

public class MemoryRuleTransform implements EventRuleTransform {
    @Override
    public EventRule transformRule(JSONObject json) {
        MemoryRule rule = new MemoryRule();
        if (json == null) {
            return rule;
        }
        // Keys are read in a fixed order inside one try. A value of the wrong type makes getDouble
        // or getInt throw, which is swallowed. Fields set before that key keep their values, and
        // later keys are skipped.
        try {
            if (json.has("javaMemUsageThreshold")) {
                rule.setJavaMemUsageThreshold(json.getDouble("javaMemUsageThreshold"));
            }
            if (json.has("javaMemUsageMaxThreshold")) {
                rule.setJavaMemUsageMaxThreshold(json.getDouble("javaMemUsageMaxThreshold"));
            }
            if (json.has("javaMemGrowthThreshold")) {
                rule.setJavaMemGrowthThreshold(json.getInt("javaMemGrowthThreshold"));
            }
            if (json.has("threadNumThreshold")) {
                rule.setThreadNumThreshold(json.getInt("threadNumThreshold"));
            }
            if (json.has("fdNumThreshold")) {
                rule.setFdNumThreshold(json.getInt("fdNumThreshold"));
            }
            if (json.has("javaLargeObjectThreshold")) {
                rule.setJavaLargeObjectThreshold(json.getInt("javaLargeObjectThreshold"));
            }
        } catch (JSONException ignored) {
        }
        return rule;
    }
}
