/*
 * Adds a stall threshold, defaulting to 2000 ms, to EventRule. Enabled requires the enable flag
 * and a positive sample rate.
 */
package com.aliyun.emas.apm.crash.lag

import com.aliyun.emas.apm.settings.EventRule

internal class LagRule : EventRule(){

    var thresholdMillis:Long = 2000
    fun isLagEnabled():Boolean{
        return isEnable() && getSampleRate().toDouble() > 0
    }

    companion object LagRuleCompanion{

    }
}
