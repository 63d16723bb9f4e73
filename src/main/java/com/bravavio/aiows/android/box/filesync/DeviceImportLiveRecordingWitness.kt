/*
 * Keeps one process-wide, synchronized live-start witness per presentation scope. Arm sets which
 * scopes are active, and start observations, stops and proofs are routed to each scope's witness.
 */
package com.bravavio.aiows.android.box.filesync

object DeviceImportLiveRecordingWitness {
    private val witnesses = linkedMapOf<DeviceImportPresentationScope, DeviceImportLiveStartWitness>()

    @Synchronized
    fun arm(choices: List<DeviceImportConnectionChoice>) {
        // Scopes missing from the new choices are dropped. Surviving witnesses keep their state
        // and are re-armed.
        witnesses.keys.retainAll(choices.map { it.scope }.toSet())
        choices.forEach { choice -> witnesses.getOrPut(choice.scope) { DeviceImportLiveStartWitness() }.arm(choice) }
    }

    @Synchronized
    fun observeStart(scope: DeviceImportPresentationScope, epoch: Long, name: String, wasRecording: Boolean) {
        // Observations for a scope that is not armed are ignored, and proof returns null for such
        // a scope.
        witnesses[scope]?.observeStart(scope, epoch, name, wasRecording)
    }

    @Synchronized
    fun stop() {
        witnesses.values.forEach { it.stop() }
    }

    @Synchronized
    fun proof(
        scope: DeviceImportPresentationScope,
        keys: Set<String>,
        complete: Boolean,
    ): DeviceImportNewRecordingProof? = witnesses[scope]?.proof(keys, complete)
}
