/*
 * Answers the import orchestrator's evidence questions by reading state held on a shared
 * FileSyncCoordinator: BLE connection, recording status, ledger audio paths, device file listings,
 * and whether earlier transports have finished. Suspend lookups switch to Dispatchers.IO for
 * repository work. For deviceFileKeys, non-MR20 devices use the sync manager's reconcile probe and
 * MR20 devices use catalog enumeration. A catalog result is used only when its mapped directories
 * match the requested list, and in that case the current MR20 source facts are captured on the
 * coordinator as a side effect. Recovery enumeration also checks the stillAdmitted callback before
 * writing coordinator state.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.PermissionManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FileSyncEvidenceSource(
    private val coordinator: FileSyncCoordinator
) : ImportTaskOrchestrator.EvidenceSource {
        override fun isDeviceRecording(): Boolean = coordinator.isRecordingInProgress()

        override fun isBleConnected(): Boolean =
            BleDeviceManager.getInstance(coordinator.context).isConnected

        /**
         * Returns the paired address only while the manager reports a connection, so a
         * disconnected manager yields null even if it still stores an address.
         */
        override fun connectedDeviceMac(): String? =
            BleDeviceManager.getInstance(coordinator.context)
                .takeIf { it.isConnected }
                ?.pairedDeviceAddress

        override suspend fun ledgerAudioPath(deviceFileKey: String): String? =
            withContext(Dispatchers.IO) {
                // Replaces the coordinator's shared index with the result of hydrate, passing the
                // current index, the task repository and a lambda that resolves a MAC list to
                // local recording rows; the lookup below then reads the replaced index.
                coordinator.activeLocalFileIndex = ActiveLocalFileIndex.hydrate(
                    coordinator.activeLocalFileIndex,
                    coordinator.importTaskRepository
                ) {
                    coordinator.localDeviceRecordingRepository.lookupForMacs(it)
                }
                coordinator.activeLocalFileIndex.lookup(deviceFileKey)?.localAudioPath
            }

        override suspend fun verifiedPlayableLoss(
            task: ImportTask,
            file: ImportTaskFile,
            path: String
        ): Mr20PlayableLossAcceptance? =
            withContext(Dispatchers.IO) {
                // linkedDbRows counts repository rows for the task's MAC that match both this file
                // and the target path, so two matching rows out of five gives 2.
                coordinator.mr20ImportEngine.sourceEvidenceFor(task.attemptPhysicalId, file)
                    .classifyPlayableLoss(
                        task = task,
                        file = file,
                        targetPath = path,
                        linkedDbRows = coordinator.localDeviceRecordingRepository
                            .lookupForMacs(listOf(task.deviceMac))
                            .count { it.matches(file, path) },
                        confirmedCatalogCount = coordinator.mr20ImportEngine
                            .confirmedCatalogCountFor(task.attemptPhysicalId)
                    )
            }

        override suspend fun deviceFileKeys(
            deviceType: DeviceType,
            dirs: List<String>
        ): Set<String>? {
            // Non-MR20 devices skip catalog enumeration and use the reconcile probe directly.
            if (deviceType != DeviceType.MR20) return coordinator.fileSyncManager.probeDeviceFileKeysForReconcile(dirs)
            return when (
                val result = coordinator.mr20ImportEngine.enumerateCatalogDirectories(
                    dirs.distinct()
                )
            ) {
                is Mr20CatalogResult.Success -> {
                    val facts = Mr20CatalogFactsAdapter.map(result.snapshot)
                    // List equality is order-sensitive and a null mapping fails it: requesting [a,
                    // b, a] compares against [a, b], and a catalog returning [b, a] yields null.
                    if (facts?.directories == dirs.distinct()) {
                        // Source facts are captured only when an active identity exists; the key
                        // set is returned either way.
                        coordinator.importTaskRepository.activeIdentity.value?.let { identity ->
                            coordinator.captureCurrentMr20SourceFacts(
                                identity = identity,
                                inventoryGeneration = result.snapshot.scope,
                                files = result.snapshot.directories.flatMap { it.files }
                            )
                        }
                        facts.catalogFilesByKey.keys
                    } else {
                        null
                    }
                }
                is Mr20CatalogResult.Failure -> null
            }
        }

        override suspend fun recoveryDeviceFileKeys(
            task: ImportTask,
            trigger: ImportTaskReconciler.Trigger,
            stillAdmitted: () -> Boolean
        ): Set<String>? {
            // Deduplicated but not sorted, so the later directory comparison depends on the order
            // in which files appear in the task.
            val dirs = task.files.map { it.dir }.distinct()
            if (task.deviceType == DeviceType.HERA_CLIP) {
                val manager = BleDeviceManager.getInstance(coordinator.context)
                // Without an active identity or a current control session, recovery reports no
                // keys rather than probing.
                val identity = coordinator.importTaskRepository.activeIdentity.value ?: return null
                val session = manager.currentDeviceControlSession() ?: return null
                // Retiring needs a user-initiated trigger, a task that was paused awaiting the
                // user before reconcile, and requiresCardWifiExitProof to hold.
                val shouldRetireTransport =
                    trigger.userInitiated &&
                        task.preReconcilePhase == ImportTaskPhase.PAUSED_AWAITING_USER &&
                        requiresCardWifiExitProof(task)
                return coordinator.fileSyncManager.probeDeviceFileKeysForReconcile(
                    dirs = dirs,
                    stillAdmitted = stillAdmitted,
                    requireCardBleExitProbe = requiresCardExitProbe(
                        task = task,
                        trigger = trigger,
                        verifiedCardBleExit = coordinator.fileSyncManager
                            .hasVerifiedCardBleRecordingExit(identity, session)
                    )
                ) {
                    // Record the admitted identity/session as the retired Wi-Fi recovery session.
                    if (shouldRetireTransport && stillAdmitted()) {
                        coordinator.retiredWifiRecoverySession = identity to session
                    }
                }
            }
            // Device types other than HERA_CLIP go through the MR20 recovery catalog source, which
            // also receives stillAdmitted.
            return when (val result = coordinator.mr20CatalogSource.enumerateRecoveryDirectories(
                dirs = dirs,
                stillAdmitted = stillAdmitted
            )) {
                is Mr20CatalogResult.Success -> {
                    val facts = Mr20CatalogFactsAdapter.map(result.snapshot)
                    // Facts are written only if the task is still admitted and the active identity
                    // matches this task's id and attempt id, so an identity belonging to another
                    // task or attempt is never captured.
                    if (facts?.directories == dirs && stillAdmitted()) {
                        coordinator.importTaskRepository.activeIdentity.value
                            ?.takeIf {
                                it.taskId == task.taskId && it.attemptId == task.attemptId
                            }
                            ?.let { identity ->
                                coordinator.captureCurrentMr20SourceFacts(
                                    identity = identity,
                                    inventoryGeneration = result.snapshot.scope,
                                    files = result.snapshot.directories.flatMap { it.files }
                                )
                            }
                    }
                    // Keys are returned whenever the directories match, even if admission was lost
                    // or the identity differs; only the fact capture is gated.
                    facts?.takeIf { it.directories == dirs }?.catalogFilesByKey?.keys
                }
                is Mr20CatalogResult.Failure -> null
            }
        }

        /**
         * Treated as blocked whenever the permission manager reports BLE not ready.
         */
        override fun systemSettingsBlocked(): Boolean =
            !PermissionManager(coordinator.context).isReadyForBle()

        /**
         * True only when none of the four channels reports activity: file transfer, MR20 import
         * transfer, MR20 delete, and deletion coordinator ownership.
         */
        override fun oldTransportExited(): Boolean =
            !coordinator.fileSyncManager.isFileTransferChannelBusy &&
                !coordinator.mr20ImportTransport.hasAnyActiveTransfer() &&
                !coordinator.mr20FileDeleteManager.isActive &&
                !coordinator.deletionCoordinator.isChannelOwned
    }
