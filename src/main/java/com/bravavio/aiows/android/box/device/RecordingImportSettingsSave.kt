/*
 * Saves a device's recording import choices through RecordingImportSettingsTransaction, wiring
 * each step to the auto-import and retention stores for one device and pairing epoch. Every step
 * first checks that the automatic import binding still matches expectedBindingId, if one is given,
 * so a stale save stops early. Automatic admission is suspended first and resumed last, with the
 * token kept per device type, MAC and epoch. Afterwards, unsent automatic deletions are cancelled
 * when the save succeeded, or when deletion is neither chosen nor confirmed.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import java.util.LinkedHashMap
import java.util.UUID

internal object RecordingImportSettingsSave {
    private data class Scope(
        val deviceType: DeviceType,
        val mac: String,
        val epoch: Long,
    )

    /**
     * Tokens of admissions suspended by save, keyed by scope. A newer suspension for the same
     * scope resumes the older token it replaces.
     */
    private val admissionHandles = LinkedHashMap<Scope, java.util.UUID>()

    suspend fun save(
        device: DeviceRef,
        epoch: Long,
        choices: RecordingImportChoices,
        expectedBindingId: Int? = null,
    ): Boolean {
        fun bindingStillCurrent(): Boolean {
            val expected = expectedBindingId ?: return true
            // With an id expected, a missing manager instance counts as a lost binding.
            val manager = BleDeviceManager.peekInstance() ?: return false
            return manager.automaticImportBindingId(device, epoch) == expected
        }
        val scope = Scope(device.type, device.normalizedMac, epoch)
        val result = RecordingImportSettingsTransaction(
            suspendAdmission = {
                if (!bindingStillCurrent()) return@RecordingImportSettingsTransaction null
                synchronized(admissionHandles) {
                    val token = DeviceAutoImportStore.suspendAutomaticAdmission(device, epoch)
                        ?: return@synchronized null
                    admissionHandles.put(scope, token)?.let {
                        DeviceAutoImportStore.resumeAutomaticAdmission(device, epoch, it)
                    }
                    token
                }
            },
            prepareAdmission = {
                bindingStillCurrent() && DeviceAutoImportStore.beginPreferenceReview(device, epoch)
            },
            saveProcessing = { value ->
                bindingStillCurrent() && DeviceAutoImportStore.writeLocalOnly(device, epoch, value)
            },
            saveRetention = { value ->
                bindingStillCurrent() && DeviceRecordingRetentionStore.writeForPairing(
                    device.mac, DeviceRecordingRetention.fromDeleteAfterSync(value), epoch, device.type,
                )
            },
            saveTrigger = { value ->
                bindingStillCurrent() && DeviceAutoImportStore.write(
                    device, epoch, value, choices, expectedBindingId,
                )
            },
            resumeAdmission = { token ->
                bindingStillCurrent() && DeviceAutoImportStore.resumeAutomaticAdmission(
                    device, epoch, token,
                ).also { resumed ->
                    if (resumed) synchronized(admissionHandles) {
                        // Removes the entry only if the stored token is still this one, so a newer
                        // suspension's token stays in place.
                        admissionHandles.remove(scope, token)
                    }
                }
            },
        ).save(choices)
        /**
         * Once the binding has moved on, the save leaves pending deletions untouched.
         */
        if (!bindingStillCurrent()) return result
        if (result ||
            (!choices.deleteAfterImport &&
                !DeviceRecordingRetentionStore.readConfirmed(device, epoch).deleteAfterSync)
        ) {
            val coordinator = FileSyncCoordinator.getInstance(HeraApp.instance)
            coordinator.deletionCoordinator.cancelUnsentAutomatic(device, epoch)
        }
        return result
    }
}
