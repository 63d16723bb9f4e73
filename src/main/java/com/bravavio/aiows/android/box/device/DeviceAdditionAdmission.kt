/*
 * Gates the start of device provisioning. isCurrent is checked both before and after any import
 * stop, and commit runs only when a freshly taken decision is no longer Blocked.
 */
package com.bravavio.aiows.android.box.device

internal object DeviceAdditionAdmission {
    /**
     * Admits a provisioning start. If the only blocking reason is the file
     * channel, the import is stopped first; the decision is then checked
     * again before committing.
     */
    suspend fun prepare(
        isCurrent: () -> Boolean,
        decision: () -> DeviceSwitchDecision,
        stopImport: suspend () -> Boolean,
        commit: () -> DeviceProvisioningStart,
    ): DeviceProvisioningStart {
        if (!isCurrent()) return prepareStale()
        when (val first = decision()) {
            is DeviceSwitchDecision.Blocked -> {
                // Example: reasons FILE_CHANNEL plus one other reason leave that other reason
                // here, so the full first set is returned. FILE_CHANNEL alone leaves nothing, and
                // the code goes on to stopImport.
                val nonImportReasons = first.reasons.filterTo(linkedSetOf()) {
                    it != DeviceSwitchBusyReason.FILE_CHANNEL
                }
                if (nonImportReasons.isNotEmpty()) {
                    return DeviceProvisioningStart.Blocked(first.reasons)
                }
                if (!stopImport()) {
                    return DeviceProvisioningStart.Blocked(
                        setOf(DeviceSwitchBusyReason.FILE_CHANNEL),
                    )
                }
            }
            else -> Unit
        }
        // stopImport suspends, so the request may have gone stale meanwhile; without this recheck,
        // a stale request could still commit.
        if (!isCurrent()) return prepareStale()
        val final = decision()
        if (final is DeviceSwitchDecision.Blocked) {
            return DeviceProvisioningStart.Blocked(final.reasons)
        }
        return commit()
    }

    private fun prepareStale() = DeviceProvisioningStart.Blocked(
        setOf(DeviceSwitchBusyReason.UNKNOWN),
    )
}
