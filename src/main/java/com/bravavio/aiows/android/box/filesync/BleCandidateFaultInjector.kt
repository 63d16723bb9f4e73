package com.bravavio.aiows.android.box.filesync

/**
 * BLE 续传候选区 一次性故障注入钩子。
 *
 * ## 语义
 *  - [armed] 可由调用方在任意线程置位/读取（@Volatile）。
 *  - [consumeArmed] 在本构建中恒返回 false,不触发注入。
 */
object BleCandidateFaultInjector {

    /**
     * Nothing here reads armed; setting it has no effect while consumeArmed returns false.
     */
    @Volatile
    var armed: Boolean = false

    /**
     * 取走注入标记。本构建中恒为 false。
     */
    fun consumeArmed(): Boolean = false
}
