package com.ralsanix.ai.box.sdk.ble

/**
 * 仅供排查使用：BLE 层观测点，不参与生产行为。
 *
 * 通过 `current` 挂接订阅者；`current` 为空时 `observe` 转发只是一次空查询。
 */
interface BleWireObserver {
    /** 真实 BLE 写出，命令包原样。 */
    fun onCommandWritten(bytes: ByteArray)

    /** 真实命令特征通知入站，命令包原样。 */
    fun onCommandNotify(bytes: ByteArray)

    /** 真实音频特征通知入站，只记包长（不记载荷）。 */
    fun onAudioNotify(byteCount: Int)

    companion object {
        @JvmStatic
        @Volatile
        var current: BleWireObserver? = null

        /** 向当前注册的观测者转发，吞掉观测者抛出的异常；空为一次空查询。 */
        internal inline fun observe(crossinline block: (BleWireObserver) -> Unit) {
            // Observer failures are swallowed so diagnostics can never break the BLE path.
            try {
                // Reads the volatile field once, so a concurrent reset to null is safe here.
                current?.let(block)
            } catch (_: Throwable) {
            }
        }
    }
}
