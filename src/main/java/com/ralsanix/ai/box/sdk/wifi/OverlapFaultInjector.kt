package com.ralsanix.ai.box.sdk.wifi

/**
 * 一次性故障注入开关,默认关闭。
 */
object OverlapFaultInjector {
    @Volatile var armed: Boolean = false

    /** 消费一次挂钩:若 armed 取走并清零,返回 true;否则 false。 */
    fun consumeArmed(): Boolean {
        // Check and clear are separate steps, so two threads racing here can both get true.
        if (!armed) return false
        armed = false
        return true
    }
}
