package com.aliyun.emas.apm.crash.lag

import com.aliyun.emas.apm.settings.EventRule
import com.aliyun.emas.apm.settings.EventRuleTransform
import org.json.JSONObject

/**
 * Turns the "lag" rule from the settings into a [LagRule], so the controller's `is LagRule`
 * check sees it; the rule keeps its defaults.
 */
internal class LagTransform : EventRuleTransform {
    override fun transformRule(ruleJSON: JSONObject?): EventRule = LagRule()
}
