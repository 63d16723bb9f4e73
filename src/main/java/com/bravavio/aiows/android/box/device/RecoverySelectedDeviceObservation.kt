/*
 * Suspends until the held deferred is completed with an Observation, then returns it. Once it is
 * completed, later awaits return the same value at once.
 */
package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.CompletableDeferred

internal class RecoverySelectedDeviceObservation(
    private val result: CompletableDeferred<AvailabilityReconnectGate.Observation>
) {
    suspend fun observe(): AvailabilityReconnectGate.Observation = result.await()
}
