package com.bravavio.aiows.android.box.filesync

/**
 * 把 ledger 写入转交给传入的 `writeLedger` 闭包执行。
 */
suspend fun relayWriteLedger(
    committingHeraDeviceId: String?,
    writeLedger: suspend (String?) -> Unit
) {
    // Passes the id through unchanged; the closure decides what null means.
    writeLedger(committingHeraDeviceId)
}
