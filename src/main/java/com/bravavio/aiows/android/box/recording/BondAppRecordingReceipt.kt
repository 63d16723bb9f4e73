/*
 * Walks one scope through the fixed single-use order PREPARED, AWAITING_START, RECORDING, STOPPED,
 * CONSUMED. Each call advances exactly one step and returns false, leaving the phase unchanged,
 * when the given scope differs or the phase is not the expected one. CONSUMED has no exit, so a
 * consumed receipt accepts nothing further.
 */
package com.bravavio.aiows.android.box.recording

/**
 * Single-use phase tracker for one recording scope: each step advances only
 * from the expected phase and for the same scope.
 */
internal class BondAppRecordingReceipt<Scope>(val scope: Scope) {
    enum class Phase { PREPARED, AWAITING_START, RECORDING, STOPPED, CONSUMED }

    var phase: Phase = Phase.PREPARED
        private set

    fun armStart(current: Scope): Boolean {
        if (current != scope || phase != Phase.PREPARED) return false
        phase = Phase.AWAITING_START
        return true
    }

    fun confirmStarted(current: Scope): Boolean {
        if (current != scope || phase != Phase.AWAITING_START) return false
        phase = Phase.RECORDING
        return true
    }

    /**
     * A stop reported while not in the foreground is refused but leaves RECORDING intact, so a
     * later foreground call can still confirm it.
     */
    fun confirmStopped(current: Scope, foreground: Boolean): Boolean {
        if (current != scope || !foreground || phase != Phase.RECORDING) return false
        phase = Phase.STOPPED
        return true
    }

    /**
     * Consumption also needs idle; a refused call changes nothing and may be retried.
     */
    fun consume(current: Scope, foreground: Boolean, idle: Boolean): Boolean {
        if (current != scope || !foreground || !idle || phase != Phase.STOPPED) return false
        phase = Phase.CONSUMED
        return true
    }
}
