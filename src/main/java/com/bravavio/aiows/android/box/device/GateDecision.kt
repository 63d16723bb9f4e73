/*
 * Each outcome is a stateless data object, so callers can match them exhaustively in a when, and
 * each case other than Ready names one blocking condition.
 */
package com.bravavio.aiows.android.box.device

/**
 * 发命令前的前置检查结果：
 * - Ready：可以执行；
 * - Connecting / NotConnected：设备连接状态；
 * - NoPairedDevice：没有可发命令的绑定设备；
 * - NeedBluetooth / NeedLocation / NeedPermission：系统前置未满足。
 */
sealed interface GateDecision {
    data object Ready : GateDecision
    data object Connecting : GateDecision
    data object NotConnected : GateDecision
    data object NoPairedDevice : GateDecision
    data object NeedBluetooth : GateDecision
    data object NeedLocation : GateDecision
    data object NeedPermission : GateDecision
}
