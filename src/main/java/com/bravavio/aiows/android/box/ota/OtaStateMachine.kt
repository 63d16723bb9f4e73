/*
 * Advances an OTA session one event at a time through a pure transition table, with no side
 * effects. The forward path is IDLE, PREPARING, SENDING, FINISHING, UPGRADING, VERIFYING, SUCCESS.
 * Any failure before UPGRADING lands in FAILED_PRE_BURN, which then ignores every event. After
 * burning starts, a disconnect leads to REBOOT_WAIT instead of a failure, and errors end in
 * FAILED_POST_BURN or UNKNOWN. Callers hold the current phase, pass each result back into next,
 * and use the predicates below to classify it.
 */
package com.bravavio.aiows.android.box.ota

/**
 * OTA 顶层状态机。
 *
 * 纯函数：`(phase, event) -> phase`，不适用的事件返回原 phase（不抛异常）。
 */
object OtaStateMachine {
    enum class Phase {
        IDLE,
        PREPARING,
        SENDING,
        FINISHING,
        UPGRADING,
        REBOOT_WAIT,
        VERIFYING,
        RECOVERING_PRE_BURN,
        SUCCESS,
        FAILED_PRE_BURN,
        /** 烧录阶段之后的失败。 */
        FAILED_POST_BURN,
        /** 烧录结果未知。 */
        UNKNOWN,
    }

    /** 驱动状态转移的事件。 */
    sealed interface Event {
        /** MCU 报告 OTA 就绪。 */
        data object McuOtaReady : Event
        /** MCU 报错。 */
        data object McuOtErr : Event
        /** MCU 内容传输完成回执。 */
        data object McuOtOver : Event
        /** 帧发送失败。 */
        data object FrameSendFailed : Event
        /** 准备阶段超时。 */
        data object PrepareTimeout : Event
        /** 等待传输完成回执超时。 */
        data object FinishTimeout : Event
        /** 烧录完成信号。 */
        data object BurnDone : Event
        /** 烧录失败信号。 */
        data object BurnFailed : Event
        /** 连接断开。 */
        data object Disconnected : Event
        /** 重连成功。 */
        data object Reconnected : Event
        /** 重启等待超时。 */
        data object RebootWaitTimeout : Event
        /** 重启等待期间重连失败。 */
        data object ReconnectFailed : Event
        /** 版本校验结果。 */
        data class VersionChecked(val success: Boolean) : Event
        /** 校验超时。 */
        data object VerifyTimeout : Event
        /** 烧录后滞留超时。 */
        data object PostBurnLingerTimeout : Event
        /** 升级阶段超时。 */
        data object UpgradeTimeout : Event
        /** 全部帧发送完成 → FINISHING。 */
        data object AllFramesSent : Event
        /** MTU 协商结果过低。 */
        data object MtuTooLow : Event

        /** MTU 协商成功。 */
        data object MtuNegotiated : Event
    }

    /**
     * A phase returns itself for any event it does not list, so repeated or late events are
     * harmless. For example, McuOtaReady while in SENDING stays SENDING. The full success trace is
     * MtuNegotiated, McuOtaReady, AllFramesSent, McuOtOver, BurnDone, then VersionChecked(true),
     * which ends in SUCCESS.
     */
    fun next(phase: Phase, event: Event): Phase = when (phase) {
        Phase.IDLE -> when (event) {
            Event.MtuNegotiated -> Phase.PREPARING
            Event.MtuTooLow     -> Phase.FAILED_PRE_BURN
            else                -> phase
        }
        Phase.PREPARING -> when (event) {
            Event.McuOtaReady       -> Phase.SENDING
            Event.McuOtErr,
            Event.PrepareTimeout,
            Event.FrameSendFailed,
            Event.Disconnected      -> Phase.FAILED_PRE_BURN
            else                    -> phase
        }
        Phase.SENDING -> when (event) {
            Event.AllFramesSent -> Phase.FINISHING
            Event.McuOtErr,
            Event.FrameSendFailed,
            Event.Disconnected  -> Phase.FAILED_PRE_BURN
            else                -> phase
        }
        Phase.FINISHING -> when (event) {
            Event.McuOtOver     -> Phase.UPGRADING
            Event.McuOtErr,
            Event.FinishTimeout,
            Event.Disconnected  -> Phase.FAILED_PRE_BURN
            else                -> phase
        }
        // No branch from here on returns FAILED_PRE_BURN. A disconnect during burning is handled
        // as a reboot wait, not as an error.
        Phase.UPGRADING -> when (event) {
            Event.BurnDone        -> Phase.VERIFYING
            Event.BurnFailed      -> Phase.FAILED_POST_BURN
            Event.Disconnected    -> Phase.REBOOT_WAIT
            Event.UpgradeTimeout  -> Phase.UNKNOWN
            else                  -> phase
        }
        Phase.REBOOT_WAIT -> when (event) {
            Event.Reconnected       -> Phase.VERIFYING
            Event.ReconnectFailed,
            Event.RebootWaitTimeout -> Phase.UNKNOWN
            else                    -> phase
        }
        // VersionChecked(false) keeps the phase at VERIFYING, so a later check can still succeed.
        // Only VerifyTimeout ends verification, and it ends in FAILED_POST_BURN.
        Phase.VERIFYING -> when (event) {
            Event.Disconnected -> Phase.REBOOT_WAIT
            is Event.VersionChecked ->
                if (event.success) Phase.SUCCESS else phase
            Event.VerifyTimeout  -> Phase.FAILED_POST_BURN
            else                 -> phase
        }
        // This phase still reacts to events. A late BurnDone returns it to VERIFYING, a disconnect
        // moves it to REBOOT_WAIT, and PostBurnLingerTimeout moves it to UNKNOWN.
        Phase.FAILED_POST_BURN -> when (event) {
            Event.Disconnected           -> Phase.REBOOT_WAIT
            Event.BurnDone               -> Phase.VERIFYING
            Event.PostBurnLingerTimeout  -> Phase.UNKNOWN
            else                         -> phase
        }
        // UNKNOWN can still recover toward VERIFYING if the device reconnects or reports BurnDone.
        Phase.UNKNOWN -> when (event) {
            Event.Disconnected -> Phase.REBOOT_WAIT
            Event.Reconnected  -> Phase.VERIFYING
            Event.BurnDone     -> Phase.VERIFYING
            else               -> phase
        }
        // These three phases return themselves for every event.
        Phase.SUCCESS,
        Phase.FAILED_PRE_BURN,
        Phase.RECOVERING_PRE_BURN -> phase
    }

    /**
     * Terminal does not mean next stops changing the phase. FAILED_POST_BURN and UNKNOWN count as
     * terminal here, yet next still moves them on Disconnected, BurnDone or Reconnected.
     */
    fun isTerminal(phase: Phase): Boolean = when (phase) {
        Phase.SUCCESS,
        Phase.FAILED_PRE_BURN,
        Phase.FAILED_POST_BURN,
        Phase.UNKNOWN -> true
        else -> false
    }

    fun isPreBurnFailure(phase: Phase): Boolean = phase == Phase.FAILED_PRE_BURN
    fun isPostBurnZone(phase: Phase): Boolean = phase == Phase.FAILED_POST_BURN || phase == Phase.UNKNOWN
    /**
     * True from PREPARING through UPGRADING, the phases between MTU negotiation and the end of
     * burning.
     */
    fun isSilentWindow(phase: Phase): Boolean = when (phase) {
        Phase.PREPARING,
        Phase.SENDING,
        Phase.FINISHING,
        Phase.UPGRADING -> true
        else -> false
    }
}
