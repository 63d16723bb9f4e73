/*
 * Immutable trial snapshot; constructing it with all defaults gives a READY phase, no card id and
 * both flags false.
 */
package com.bravavio.aiows.android.box.device.prodemo

data class ProTrialState(
    val phase: ProTrialPhase = ProTrialPhase.READY,
    val retryable: Boolean = false,
    val cardId: String? = null,
    val mayOwnCapture: Boolean = false,
)
