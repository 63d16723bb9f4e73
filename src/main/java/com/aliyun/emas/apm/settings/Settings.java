/*
 * Holds one set of parsed settings: a global sample rate, raw JSON rules keyed by event name, and
 * rules already converted to EventRule objects. Raw rules become EventRule objects lazily on the
 * first lookup and are then kept, so each successful conversion runs once per name.
 */
package com.aliyun.emas.apm.settings;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings {

    private Double sampleRate;
    private Map jsonRules = new HashMap();
    private final Map<String, EventRule> rules = new ConcurrentHashMap<>();

    void putJsonRule(String name, JSONObject rule) {
        jsonRules.put(name, rule);
    }

    void putRule(String name, EventRule rule) {
        rules.put(name, rule);
    }

    /**
     * Holds only rules already converted; raw JSON rules that resolveRule has not reached yet are
     * absent from this map.
     */
    Map getRules() {
        return rules;
    }

    /**
     * Returns null when no converted rule exists and there is no raw JSON, no transform registered
     * for the name, or a JSONException is thrown. A failed conversion is not cached, so a later
     * call retries it.
     */
    EventRule resolveRule(String name) {
        EventRule eventRule = rules.get(name);
        if (eventRule == null) {
            JSONObject jsonObject = (JSONObject) jsonRules.get(name);
            if (jsonObject != null) {
                EventRuleTransform eventRuleTransform = RuleRegistry.getTransform(name);
                if (eventRuleTransform != null) {
                    try {
                        eventRule = eventRuleTransform.transformRule(jsonObject.optJSONObject("options"));
                        RuleRegistry.applyJson(eventRule, jsonObject);
                        eventRule.setGlobalSampleRate(sampleRate);
                        putRule(name, eventRule);
                    } catch (JSONException e) {
                        eventRule = null;
                    }
                }
            }

        }
        return eventRule;
    }

    Double getSampleRate() {
        return sampleRate;
    }

    void setSampleRate(Double sampleRate) {
        this.sampleRate = sampleRate;
    }
}
