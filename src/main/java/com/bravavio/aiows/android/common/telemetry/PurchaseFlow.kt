/*
 * Holds one process-wide subscription attempt: a random flow id and its trigger source, which
 * falls back to "manual" before start and after finish.
 */
package com.bravavio.aiows.android.common.telemetry

import java.util.UUID

/**
 * 一次「点订阅 → 支付结果返回」的埋点上下文一次性状态：生成 flow_id 关联整条漏斗，并记录触发来源（flow_source）。
 */
object PurchaseFlow {

    @Volatile
    private var flowId: String? = null

    @Volatile
    private var triggerSource: String = "manual"

    /**
     * 新开始一次订阅流程（用户点订阅钮时），生成新的 flow id 并记录本次触发来源。
     */
    fun start(trigger: String): String {
        val id = (UUID.randomUUID().toString())
        flowId = id
        triggerSource = trigger
        return id
    }

    /**
     * When a flow already exists, trigger is ignored and the earlier source is kept.
     */
    fun currentOrStart(trigger: String): String = flowId ?: start(trigger)

    /**
     * 当前订阅流程的触发来源；未发起时为 "manual"。
     */
    fun trigger(): String = triggerSource

    /**
     * 流程结束后调用，清空状态。
     */
    fun finish() {
        flowId = null
        triggerSource = "manual"
    }
}
