// Stand-in for the EMAS APM SDK core's settings rule registry (the SDK's core is not available): the
// transform registered for each event name, and the reading of a settings object into Settings:
// {"sampleRate": app-wide rate, "rules": [{"name", "enable", "sampleRate", "options": {...}}, ...]}.
// Each rule's JSON is kept and turned into an EventRule by its transform on first lookup.
package com.aliyun.emas.apm.settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class RuleRegistry {
    private static final Map<String, EventRuleTransform> TRANSFORMS = new ConcurrentHashMap<>();

    private RuleRegistry() {
    }

    static EventRuleTransform getTransform(String name) {
        return TRANSFORMS.get(name);
    }

    static void setTransform(String name, EventRuleTransform transform) {
        TRANSFORMS.put(name, transform);
    }

    /** Copies a rule's common fields (name, enable, sampleRate) from its JSON onto the rule. */
    static void applyJson(EventRule rule, JSONObject json) throws JSONException {
        rule.setName(json.getString("name"));
        rule.setEnable(json.optBoolean("enable", false));
        rule.setSampleRate(json.optDouble("sampleRate", 0.0));
    }

    /** Null for a null object (no settings came back). */
    static Settings parse(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        Settings settings = new Settings();
        if (json.has("sampleRate")) {
            settings.setSampleRate(json.getDouble("sampleRate"));
        }
        JSONArray rules = json.optJSONArray("rules");
        if (rules != null) {
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                settings.putJsonRule(rule.getString("name"), rule);
            }
        }
        return settings;
    }
}
