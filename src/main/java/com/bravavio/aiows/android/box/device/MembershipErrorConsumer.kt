/*
 * Logs only the simple class name of a failed entitlement check, not its message, and shows
 * nothing to the user.
 */
package com.bravavio.aiows.android.box.device

import android.util.Log

import io.reactivex.rxjava3.functions.Consumer

/** 添加设备后的权益确认失败时只记录错误类型。 */
internal object MembershipErrorConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        Log.w("DeviceConnectActivity", "添加设备后的权益确认未完成: ${error.javaClass.simpleName}")
    }
}
