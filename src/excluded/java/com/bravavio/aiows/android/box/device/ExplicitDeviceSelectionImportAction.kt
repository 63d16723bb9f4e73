/*
 * Builds the two callbacks the file sync coordinator uses to retire an import during an explicit
 * device switch, then passes them on with the selection. The retire callback only asks the manager
 * whether the selection is still current. The new-endpoint callback rechecks that, inspects the
 * attached device, retires recording and disconnects, then rechecks before reporting success.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.box.recording.RecordingManager

/**
 * Retires the current import for an explicit device switch.
 *
 * Supplies the file sync coordinator with a freshness check for the selection and a
 * cleanup step that stops recording and disconnects the previously attached device.
 */
private class ExplicitDeviceSelectionImportAction(
    private val sync: FileSyncCoordinator,
    private val epoch: Long,
    private val target: DeviceRef,
    private val manager: BleDeviceManager,
    private val generation: Long,
    private val selectionCurrent: () -> Boolean,
    private val originalAttachment: DeviceSession?,
) {
    suspend operator fun invoke(ref: DeviceRef): Boolean {
        val retiredOld = {
            manager.prepareImportForExplicitDeviceSelectionCurrent(
                epoch = epoch,
                generation = generation,
                target = target,
                selectionCurrent = selectionCurrent,
            )
        }
        val newEndpointPreparation: () -> Boolean = prepare@{
            if (!manager.prepareImportForExplicitDeviceSelectionCurrent(
                    epoch = epoch,
                    generation = generation,
                    target = target,
                    selectionCurrent = selectionCurrent,
                )
            ) {
                return@prepare false
            }
            val attachedBeforeRetirement = manager.currentDeviceControlSession()
            val attachedRef = attachedBeforeRetirement?.ref?.normalizedMac
            // A different device is attached: it is either already the target or must be the original one.
            if (attachedBeforeRetirement != null && attachedRef != ref.normalizedMac) {
                // If the attached device is already the target, there is nothing to retire, so
                // this succeeds without disconnecting.
                if (attachedBeforeRetirement.ref == target) {
                    return@prepare true
                }
                // Any device other than the one attached at construction means the attachment
                // changed underneath, so preparation is refused.
                if (attachedBeforeRetirement != originalAttachment) {
                    return@prepare false
                }
            }
            // Any exception thrown in this block turns into false through getOrDefault, so a
            // failed teardown never reports success.
            runCatching {
                val attachedClient = manager.bleClient
                // The session epoch is read before disconnecting so a later check can tell whether
                // the client has moved on to a newer session.
                val retiredSessionEpoch = attachedClient
                    ?.currentSessionEpoch()
                RecordingManager.getInstance(manager.context)
                    .retireForExplicitDeviceSwitch()
                manager.disconnectDevice(clearAttachment = true)
                attachedClient?.let { client ->
                    if (!client.isConnected) {
                        val currentSessionEpoch = client
                            .currentSessionEpoch()
                        // A disconnected client is reset only while it is still in the retired
                        // session; a changed or unknown epoch leaves a newer session untouched.
                        if (
                            retiredSessionEpoch != null &&
                            currentSessionEpoch == retiredSessionEpoch
                        ) {
                            client.disconnectAndResetSession()
                        }
                    } else {
                        client.disconnectAndResetSession()
                    }
                }
                // Success requires that the selection is still current, the old client is not
                // connected and the attached device is not the selection.
                manager
                    .prepareImportForExplicitDeviceSelectionCurrent(
                        epoch = epoch,
                        generation = generation,
                        target = target,
                        selectionCurrent = selectionCurrent,
                    ) &&
                    (
                        attachedClient?.isConnected != true
                    ) &&
                    manager.currentDeviceControlSession()
                        ?.ref?.normalizedMac != ref.normalizedMac
            }.getOrDefault(false)
        }
        // The explicit ref is passed as the selection, and target is passed as selectionCurrent.
        return sync.retireImportForExplicitDeviceSwitch(
            epoch = epoch,
            explicitSelection = ref,
            selectionCurrent = target,
            retireOldImport = retiredOld,
            beginNewEndpoint = newEndpointPreparation,
        )
    }
}
