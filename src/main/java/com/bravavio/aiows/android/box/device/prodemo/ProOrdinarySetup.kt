package com.bravavio.aiows.android.box.device.prodemo

/**
 * Pro ordinary pairing setup state.
 */
internal enum class ProOrdinarySetup {
    /**
     * Setup states for ordinary Pro pairing; their meaning is set by the callers.
     */
    READY,
    WAITING_NORMAL,
    OLD_RECORDINGS
}
