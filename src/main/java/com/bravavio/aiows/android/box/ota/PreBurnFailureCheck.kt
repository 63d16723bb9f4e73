/*
 * Wraps the adapter's rejection test as a message predicate; true marks a pre-burn failure.
 */
package com.bravavio.aiows.android.box.ota

import com.ralsanix.ai.box.sdk.protocol.McuMessage

/** 预烧录失败谓词：委托 [OtaDeviceAdapter.isRejected]。 */
internal class PreBurnFailureCheck(
    private val receiver: OtaDeviceAdapter,
) : (McuMessage) -> Boolean {
    override fun invoke(message: McuMessage): Boolean = receiver.isRejected(message)
}
