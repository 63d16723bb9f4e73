/*
 * Implements EventRuleTransform while declaring no members of its own.
 */
package com.aliyun.emas.apm.performance;

import com.aliyun.emas.apm.settings.EventRuleTransform;

public class PerformanceRuleTransform implements EventRuleTransform {

}
