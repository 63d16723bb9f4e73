/*
 * Keeps a process-wide BLE payload fault-injection setting: arm stores the mode, a start index
 * raised to at least 1 and a count floored at 0, and zeroes the applied tally, while reset disarms
 * through arm.
 */
package com.bravavio.aiows.android.box.filesync

/**
 * BLE 链路故障注入开关(测试用)。
 *
 * [arm] 记下模式、起始 payload 序号(从 1 起)与次数;[decide] 目前恒返回 [Action.KEEP]。
 */
internal object BlePayloadFaultInjector {
    enum class Mode { OFF, DROP, DUPLICATE }

    // 各字段跨线程读写,均为 volatile
    @Volatile private var mode: Mode = Mode.OFF
    @Volatile private var fromIndex: Long = 1L
    @Volatile private var count: Long = 0L
    @Volatile private var applied: Long = 0L

    /**
     * A count of 0 keeps this false even in DROP or DUPLICATE mode, because applied starts at 0.
     */
    val armed: Boolean get() = mode != Mode.OFF && applied < count

    fun arm(mode: Mode, fromIndex: Long, count: Long) {
        this.mode = mode
        this.fromIndex = fromIndex.coerceAtLeast(1L)
        this.count = count.coerceAtLeast(0L)
        this.applied = 0L
    }

    fun reset() = arm(Mode.OFF, 1L, 0L)

    fun describe(): String = "mode=$mode from=$fromIndex count=$count applied=$applied armed=$armed"

    enum class Action { KEEP, DROP, DUPLICATE }

    /** 故障注入裁决:恒 KEEP,不改动注入状态。 */
    fun decide(payloadIndex: Long): Action = Action.KEEP
}
