// Stand-in for the EMAS APM SDK core's DefaultEventRuleTransform (the SDK's core is not available):
// reads a rule's options into an IntervalEventRule; "interval" (ms) absent means no repeat (0).
package com.aliyun.emas.apm;

import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.settings.EventRuleTransform;

import org.json.JSONObject;

public class DefaultEventRuleTransform implements EventRuleTransform {
    @Override
    public EventRule transformRule(JSONObject ruleJSON) {
        IntervalEventRule rule = new IntervalEventRule();
        if (ruleJSON != null) {
            rule.setInterval(ruleJSON.optLong("interval", 0L));
        }
        return rule;
    }
}
