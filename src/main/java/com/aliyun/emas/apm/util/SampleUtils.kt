package com.aliyun.emas.apm.util

import com.aliyun.emas.apm.ApmContext

object SampleUtils {
    /**
     * A session either always or never hits for a given rate; rate 0 never hits, 1 always does.
     */
    fun hitSample(rate:Double) : Boolean {
        val session = ApmContext.getApmSession()
        // Map the session id hash to [0, 1) as an unsigned 32-bit fraction
        return ((session.getSessionId().hashCode().toLong() and 0xffffffffL).toDouble() / 4294967296L) < rate
    }
}
