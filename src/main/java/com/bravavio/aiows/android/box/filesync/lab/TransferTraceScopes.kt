package com.bravavio.aiows.android.box.filesync.lab

class TransferTraceScopes(private val owner: () -> Any?) {
    private var key: Any? = null
    private var active: TransferTraceRecorder? = null

    @Synchronized
    fun recorder(): TransferTraceRecorder {
        val current = owner()
        // A changed owner value gets a fresh recorder, and the old one turns itself off because
        // its captured value no longer matches.
        if (active == null || current != key) {
            key = current
            // The recorder stays enabled only while the owner still reports the same value.
            active = TransferTraceRecorder(ownerIsCurrent = { current != null && owner() == current })
        }
        return requireNotNull(active)
    }
}
