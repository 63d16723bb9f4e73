/*
 * Builds recovery rows for HERA_CLIP bindings that are still pending locally while the server
 * already lists the device, and decides whether such a row may reopen the connection flow.
 * fromServer pairs each server device with exactly one pending binding of the same user that
 * adoptedState would accept. withAccountUnbinds drops rows that an account unbind has cancelled,
 * and displayed appends the remaining rows after the real device list. canContinueConnection
 * rechecks a row against the current binding and account epoch before continueConnection hands it
 * to the caller.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.common.network.bean.DeviceItem

object ProBindingRecoveryRows {
    fun fromServer(
        devices: List<DeviceItem>,
        bindings: List<DeviceBindingState>,
        userId: String,
        environment: String,
        accountEpoch: Long,
    ): List<ProBindingRecoveryCandidate> {
        // Grouping by normalized MAC means a MAC reported by several server entries is dropped
        // below, because singleOrNull yields null for a group of two or more.
        val byMac = devices.groupBy { DeviceBindingState.normalizeMac(it.device_mac.orEmpty()) }
        return byMac.values.mapNotNull { matches ->
            val server = matches.singleOrNull() ?: return@mapNotNull null
            // adoptedState is only tested for non-null here, so the zero timestamp never reaches a
            // stored state; if no binding or several bindings qualify, the device gets no row.
            val pending = bindings.filter { state ->
                state.userId == userId &&
                    !state.bindOperationId.isNullOrBlank() &&
                    ProExistingBindingRecovery.adoptedState(
                        expected = state,
                        device = server,
                        environment = environment,
                        now = 0L,
                    ) != null
            }.singleOrNull() ?: return@mapNotNull null
            // The copy marks the projected row as pending recovery and carries the operation id
            // that canContinueConnection later compares with the current binding.
            val projected = BoundDeviceProjection.project(listOf(server)) { false }
                .single()
                .copy(
                    bindingRecoveryPending = true,
                    bindingRecoveryOperationId = pending.bindOperationId,
                )
            ProBindingRecoveryCandidate(
                device = projected,
                pending = pending,
                accountEpoch = accountEpoch,
            )
        }
    }

    fun withAccountUnbinds(
        candidates: List<ProBindingRecoveryCandidate>,
        unbinds: List<DeviceBindingState>,
    ): List<ProBindingRecoveryCandidate> = candidates.filter { candidate ->
        unbinds.none { recovery ->
            recovery.userId == candidate.pending.userId &&
                recovery.matchesAccountUnbind(
                    candidate.device.fullMac,
                    candidate.device.rawDeviceType,
                    candidate.device.deviceId,
                )
        }
    }

    fun displayed(state: BoundDevicesState): List<BoundDeviceSummary> {
        val ready = state as? BoundDevicesState.Ready
        // After a failed refresh no recovery rows are shown, and any state other than Ready has no
        // candidates, so only state.devices is returned.
        val visibleCandidates = if (ready?.refreshFailed == true) {
            emptyList()
        } else {
            ready?.proRecoveryCandidates.orEmpty().map { it.device }
        }
        // A candidate whose ref equals a listed device's ref is left out, so a device already
        // shown never appears twice.
        return state.devices + visibleCandidates.filter { candidate ->
            state.devices.none { current -> current.ref == candidate.ref }
        }
    }

    fun canContinueConnection(
        candidate: ProBindingRecoveryCandidate,
        current: DeviceBindingState?,
        accountEpoch: Long,
    ): Boolean {
        val ref = candidate.device.ref ?: return false
        // Every check must pass. The epoch ties the row to the account it was built for, current
        // == candidate.pending requires the stored binding to be unchanged since fromServer, and a
        // null current.deviceId means it has not been adopted yet.
        return candidate.accountEpoch == accountEpoch &&
            current == candidate.pending &&
            !candidate.device.connectable &&
            candidate.device.bindingRecoveryPending &&
            candidate.device.model == DeviceModel.HERA_CARD_PRO &&
            candidate.device.rawDeviceType == DeviceType.HERA_CLIP.apiValue &&
            ProExistingBindingRecovery.applies(current, ref.type) &&
            candidate.device.deviceId?.let { serverId -> serverId > 0 } == true &&
            candidate.device.bindingRecoveryOperationId == current?.bindOperationId &&
            current?.deviceId == null &&
            DeviceBindingRecoveryPolicy.canResume(current, ref)
    }

    /**
     * Because && short-circuits, openRecovery runs only after the check passes, and its own result
     * is returned.
     */
    fun continueConnection(
        candidate: ProBindingRecoveryCandidate,
        current: DeviceBindingState?,
        accountEpoch: Long,
        openRecovery: (ProBindingRecoveryCandidate) -> Boolean,
    ): Boolean = canContinueConnection(candidate, current, accountEpoch) && openRecovery(candidate)
}
