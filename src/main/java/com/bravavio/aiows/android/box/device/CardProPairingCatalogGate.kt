package com.bravavio.aiows.android.box.device

import java.util.UUID

/**
 * Tracks catalogue-only suspensions per device scope and remembers ready
 * checks that were blocked while a suspension was held.
 */
internal object CardProPairingCatalogGate {
    private val catalogOnly = DeviceAutomaticImportSuspensions()
    /**
     * Scopes whose ready check was blocked; an entry is cleared only by the last release for that
     * scope.
     */
    private val suppressedReady = linkedSetOf<DeviceAutomaticImportSuspensions.Scope>()

    /**
     * The scope key combines type and normalized MAC with the epoch and binding id, so a
     * suspension never blocks another account epoch or binding.
     */
    private fun scope(
        device: DeviceRef,
        epoch: Long,
        bindingId: Int,
    ): DeviceAutomaticImportSuspensions.Scope =
        DeviceAutomaticImportSuspensions.Scope(
            "${device.type.apiValue}:${device.normalizedMac}",
            epoch,
            bindingId,
        )

    @Synchronized
    fun suspend(device: DeviceRef, epoch: Long, bindingId: Int): UUID =
        catalogOnly.suspend(scope(device, epoch, bindingId))

    /**
     * Releases one suspension token. Returns true only when no suspension is
     * left for the scope and a ready check was suppressed in the meantime.
     */
    @Synchronized
    fun release(device: DeviceRef, epoch: Long, bindingId: Int, token: UUID): Boolean {
        val suppressionScope = scope(device, epoch, bindingId)
        val removed = catalogOnly.resume(suppressionScope, token)
        // Example: two suspensions and one blocked ready check. The first release returns false
        // because the scope is still blocked, and the second returns true once. The suppressed
        // entry is removed, so it is reported only once.
        return removed && !catalogOnly.blocks(suppressionScope) &&
            suppressedReady.remove(suppressionScope)
    }

    /**
     * A blocked ready check is remembered so that the final release can
     * report it.
     */
    @Synchronized
    fun blocks(device: DeviceRef, epoch: Long, bindingId: Int, readyCheck: Boolean = false): Boolean {
        val suppressionScope = scope(device, epoch, bindingId)
        val blocked = catalogOnly.blocks(suppressionScope)
        // A plain blocks query without readyCheck is not remembered.
        if (blocked && readyCheck) suppressedReady += suppressionScope
        return blocked
    }
}
