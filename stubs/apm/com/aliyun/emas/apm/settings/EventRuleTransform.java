// Stand-in for the EMAS APM SDK core's settings.EventRuleTransform (the SDK's core is not available):
// turns an event's rule JSON from the settings into an EventRule; by default a plain rule.
package com.aliyun.emas.apm.settings;

import org.json.JSONException;
import org.json.JSONObject;

public interface EventRuleTransform {
    default EventRule transformRule(JSONObject ruleJSON) throws JSONException {
        return new EventRule();
    }
}
