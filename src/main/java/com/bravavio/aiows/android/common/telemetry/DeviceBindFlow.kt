/*
 * Keeps process-wide state for one device binding session: a random flow id, an elapsed-realtime
 * start mark and the last failure stage. start sets these and clears any old failure, and finish
 * resets all three so the next session starts empty.
 */
package com.bravavio.aiows.android.common.telemetry

import android.os.SystemClock
import java.util.UUID

/**
 * 设备配网周期内共享的一次性状态：一个 flow_id、进入配网页的时刻、最近一次失败阶段。
 */
object DeviceBindFlow {

    @Volatile
    private var flowId: String? = null

    @Volatile
    private var startedAtElapsedMs: Long = 0L

    @Volatile
    private var lastFailureReason: String? = null

    /** 进入配网页时调用：生成本次配网的 flow_id，并记下时刻用于算耗时。 */
    fun start(): String {
        val id = (UUID.randomUUID().toString())
        flowId = id
        // elapsedMs treats a zero mark as not started, so it returns 0 before start and after
        // finish.
        startedAtElapsedMs = SystemClock.elapsedRealtime()
        lastFailureReason = null
        return id
    }

    /**
     * 当前配网的 flow_id；未配网返回 null。
     */
    fun current(): String? = flowId

    /** 从 [start] 到现在经过的毫秒数；未开始返回 0。 */
    fun elapsedMs(): Long = if (startedAtElapsedMs == 0L) 0L
    else (SystemClock.elapsedRealtime() - startedAtElapsedMs)

    /**
     * 记住配网失败的阶段，供失败页埋点使用。
     */
    fun rememberFailure(failureStage: String) {
        lastFailureReason = (failureStage)
    }

    /** 最近一次配网失败的阶段。 */
    fun lastFailure(): String? = lastFailureReason

    /** 清空状态，避免影响下一次配网。 */
    fun finish() {
        flowId = null
        startedAtElapsedMs = 0L
        lastFailureReason = null
    }
}
