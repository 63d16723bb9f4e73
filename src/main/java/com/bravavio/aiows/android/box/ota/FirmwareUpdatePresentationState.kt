/*
 * Hands out increasing tokens from an unsynchronized counter and set; isPreparing stays true while
 * any token is unreturned, and ending an unknown or repeated token has no effect.
 */
package com.bravavio.aiows.android.box.ota

/**
 * 统一表达“固件下载/弹窗链路正在准备或已展示”的进程级门禁。
 *
 * 每个调用方以 begin() 取得令牌、以 end() 归还；任一令牌未归还即视为准备中。
 */
object FirmwareUpdatePresentationState {
    private var sequence = 0L
    private val owners = mutableSetOf<Long>()

    val isPreparing: Boolean
        get() = owners.isNotEmpty()

    fun begin(): Long {
        sequence += 1L
        return sequence.also(owners::add)
    }

    fun end(token: Long) {
        owners.remove(token)
    }
}
