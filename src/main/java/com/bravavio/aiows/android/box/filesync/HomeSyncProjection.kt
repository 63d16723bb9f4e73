/*
 * Turns one snapshot of Home inputs into the capsule, pill and summary bar to show, keeping no
 * state between calls. project first masks recording evidence unless Bluetooth is on, the link is
 * connected and no device switch is running. It then picks the capsule and returns early with no
 * chrome when unpaired. Otherwise it derives a success hold window, then a summary bar from it,
 * then a pill that gives way to any visible bar. taskSummary is public as well and maps a task to
 * a bar, checking OTA first, then recovery reconciling, then the phase.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.ConnectionState
import com.bravavio.aiows.android.box.device.DeviceSwitchState
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.common.eventbus.AppEvent

/**
 * Deterministic projection from Home inputs (task, sync status, connectivity, OTA progress)
 * to the Home sync chrome: capsule, pill and summary bar.
 */
data class HomeSyncProjection(
    val capsule: CapsuleState,
    val pill: PillState?,
    val summaryBar: SummaryBarState?,
    /** Remaining ms while holding the Success summary bar; null when not on Success or already expired. */
    val successRemainingMs: Long?,
    val connectionSuccessRemainingMs: Long?,
    val expiredCompletion: Boolean,
    /** MR20 local-only import task. */
    val localOnlySaved: Boolean = false,
    /** Paused chrome context from task phase; null when not a paused summary bar. */
    val pausedContext: PausedContext? = null
) {
    /**
     * Chosen in project, where the first matching rule wins: NOT_PAIRED beats everything, and
     * RECORDING needs a connected, idle device plus recording or a pending start or authority.
     */
    enum class CapsuleState {
        NOT_PAIRED,
        NORMAL,
        RECORDING
    }

    /**
     * project forces this to NONE unless the recording status is current while connected and idle.
     * Any other value hides the summary bar and yields a Saving or SavePendingConfirm pill.
     */
    enum class RecordingSaveState {
        NONE,
        SAVING,
        PENDING_CONFIRM
    }

    /** Paused Summary Bar chrome copy context. */
    data class PausedContext(
        val pausedByRecording: Boolean,
        val remainingCount: Int?
    )

    /**
     * resolvePill returns at most one of these, in a fixed priority. BluetoothOff, save, switching
     * and connection pills are decided before the check that gives way to a visible summary bar.
     */
    sealed interface PillState {
        data object BluetoothOff : PillState
        data object Connecting : PillState
        data object Connected : PillState
        data object Disconnected : PillState
        data object Checking : PillState
        data class PendingImport(val count: Int) : PillState
        data object Saving : PillState
        data object SavePendingConfirm : PillState
        data object StorageLow : PillState
        data object BatteryLow : PillState
        data object InitialRecordingStatus : PillState
        data object Switching : PillState
        data object RestoringDevice : PillState
        /** Automatic import could not be started. */
        data class ImportStartBlocked(val failure: AutomaticImportStartFailure) : PillState
    }

    /**
     * Built by taskSummary. Ota overrides every task phase, and Importing is the only variant that
     * carries progress numbers.
     */
    sealed interface SummaryBarState {
        data class Importing(
            val currentIndex: Int,
            val totalFiles: Int,
            val percent: Int?,
            val currentFileRecordingEpochMs: Long?,
            val overWifiBoost: Boolean,
            val estimatedPercent: Boolean = false
        ) : SummaryBarState
        data class Ota(val percent: Int) : SummaryBarState
        data object Reconciling : SummaryBarState
        data object Paused : SummaryBarState
        data object Success : SummaryBarState
        data object Failed : SummaryBarState
        data object Settings : SummaryBarState
    }

    /**
     * Low limits drive the StorageLow and BatteryLow pills, and block limits feed blocksImport.
     */
    data class PillThresholds(
        val batteryLowPercent: Int,
        val wifiBoostMinBatteryPercent: Int,
        val storageLowFreeMb: Int,
        /** Import is blocked at or below this battery percent. */
        val batteryBlockPercent: Int,
        /** Import is blocked below this free space in MB. */
        val storageBlockFreeMb: Int
    ) {
        /**
         * Small-flash devices (1..SMALL_FLASH_MAX_TOTAL_MB total) use a 32MB low warning
         * and block import below 8MB free.
         */
        fun forCapacity(totalMb: Int?): PillThresholds {
            // Only a known total in 1..256 counts as small flash, so null, zero, negative or
            // larger totals keep these limits. Example: totalMb 128 gives low 32 and block 8,
            // while 512 keeps DEFAULT's 200 and 50.
            if (totalMb == null || totalMb !in 1..SMALL_FLASH_MAX_TOTAL_MB) return this
            return copy(
                storageLowFreeMb = SMALL_FLASH_LOW_FREE_MB,
                storageBlockFreeMb = SMALL_FLASH_BLOCK_FREE_MB
            )
        }

        /**
         * Uses this instance's limits as they are, so small-flash limits apply only if the caller
         * calls forCapacity first. Battery blocks at or below its limit, but storage blocks only
         * strictly below, and unknown values never block. Under DEFAULT, 5% blocks and 6% does
         * not; 49MB free blocks and 50MB does not.
         */
        fun blocksImport(batteryPercent: Int?, freeMb: Int?): Boolean =
            (batteryPercent != null && batteryPercent <= batteryBlockPercent) ||
                (freeMb != null && freeMb < storageBlockFreeMb)

        companion object {
            // BatteryLow shows at 20% or below and StorageLow under 200MB free, unless forCapacity
            // lowers the storage limit.
            val DEFAULT = PillThresholds(
                batteryLowPercent = 20,
                wifiBoostMinBatteryPercent = 30,
                storageLowFreeMb = 200,
                batteryBlockPercent = 5,
                storageBlockFreeMb = 50
            )

            const val SMALL_FLASH_MAX_TOTAL_MB = 256
            private const val SMALL_FLASH_LOW_FREE_MB = 32
            private const val SMALL_FLASH_BLOCK_FREE_MB = 8
        }
    }

    /**
     * Raw snapshot passed to project. Its recording fields are not used as they are; project masks
     * them before any decision.
     */
    data class Input(
        val devicePaired: Boolean,
        val connectionState: ConnectionState,
        val bluetoothEnabled: Boolean,
        val recordingStatusCurrent: Boolean,
        val isRecording: Boolean,
        val isRecordingPaused: Boolean,
        val recordingSaveState: RecordingSaveState,
        val task: ImportTask?,
        val syncStatus: FileSyncStatus?,
        val batteryPercent: Int?,
        val deviceSpace: DeviceFileSyncManager.DeviceSpace?,
        val otaProgressPercent: Int?,
        val fileCatalogEnabled: Boolean,
        val pendingImportCount: Int?,
        val checkingFiles: Boolean,
        val nowMs: Long,
        val connectionSuccessRemainingMs: Long? = null,
        val thresholds: PillThresholds = PillThresholds.DEFAULT,
        /** Recording remains current, but the authoritative START/STOP result is still unknown. */
        val recordingAuthorityPending: Boolean = false,
        val homeStartPending: Boolean = false,
        val deviceSwitchState: DeviceSwitchState = DeviceSwitchState.Idle,
        /** Waiting for the initial recording status. */
        val initialRecordingStatusPending: Boolean = false,
        val automaticRecoveryPending: Boolean = false,
        val automaticStartFailure: AutomaticImportStartFailure? = null
    )
    companion object {
        /**
         * resolveSuccessWindow counts down from this, starting at the task's completedAtMs.
         */
        const val SUCCESS_HOLD_MS = 3_000L
        const val CONNECTION_SUCCESS_HOLD_MS = 1_500L
        private const val PERCENT_MAX = 100
        const val PILL_PRIORITY_DOC =
            "bluetoothOff > saving > savePendingConfirm > connecting > disconnected(noTask) > checking > pendingImport > storageLow > batteryLow"

        fun project(raw: Input): HomeSyncProjection {
            // Recording evidence only counts while Bluetooth is on, connected and not switching devices.
            val recordingAuthoritative =
                raw.bluetoothEnabled &&
                    raw.connectionState == ConnectionState.CONNECTED &&
                    raw.deviceSwitchState == DeviceSwitchState.Idle
            // The status counts as current only under authoritative conditions; otherwise
            // recording, paused and save state are all cleared below.
            val statusCurrentAuthoritatively =
                recordingAuthoritative && raw.recordingStatusCurrent
            val saveState =
                if (statusCurrentAuthoritatively) raw.recordingSaveState else RecordingSaveState.NONE
            // Authority is pending when the device is connected and idle but the status is stale
            // or the START/STOP result is unknown. It is always false while disconnected or
            // switching.
            val recordingAuthorityPending =
                recordingAuthoritative && (!raw.recordingStatusCurrent || raw.recordingAuthorityPending)
            // A stale status also marks initial evidence as unknown, even if the caller did not
            // set the flag.
            val initialEvidenceUnknown =
                recordingAuthoritative && (!raw.recordingStatusCurrent || raw.initialRecordingStatusPending)
            // Every later step reads this masked copy, never raw. So a disconnected or switching
            // device cannot show RECORDING or a save pill based on old status.
            val input = raw.copy(
                isRecording = statusCurrentAuthoritatively && raw.isRecording,
                isRecordingPaused = statusCurrentAuthoritatively && raw.isRecordingPaused,
                recordingSaveState = saveState,
                recordingAuthorityPending = recordingAuthorityPending,
                homeStartPending = recordingAuthoritative && raw.homeStartPending,
                initialRecordingStatusPending = initialEvidenceUnknown
            )
            // Example: connected and idle with a stale status makes both pending flags true, so
            // the result is NORMAL. A current status with raw.recordingAuthorityPending set leaves
            // initial evidence known, so the result is RECORDING.
            val capsule = when {
                !input.devicePaired -> CapsuleState.NOT_PAIRED
                input.deviceSwitchState != DeviceSwitchState.Idle -> CapsuleState.NORMAL
                !input.bluetoothEnabled || input.connectionState != ConnectionState.CONNECTED -> CapsuleState.NORMAL
                input.initialRecordingStatusPending && input.recordingAuthorityPending -> CapsuleState.NORMAL
                input.isRecording || input.recordingAuthorityPending || input.homeStartPending -> CapsuleState.RECORDING
                else -> CapsuleState.NORMAL
            }
            // Unpaired devices get no pill, bar or timers, and the success window and pill logic
            // are skipped.
            if (!input.devicePaired) {
                return HomeSyncProjection(
                    capsule = capsule,
                    pill = null,
                    summaryBar = null,
                    successRemainingMs = null,
                    connectionSuccessRemainingMs = null,
                    expiredCompletion = false
                )
            }
            // Computed before the bar because a COMPLETED task shows Success only while
            // remainingMs is non-null.
            val success = resolveSuccessWindow(input)
            val rawSummary = resolveSummaryBar(input, success)
            // Resolved after the bar so the pill can step aside when a bar is shown.
            val resolvedPill = resolvePill(
                bluetoothEnabled = input.bluetoothEnabled,
                isRecording = input.isRecording,
                recordingSaveState = input.recordingSaveState,
                deviceSwitchState = input.deviceSwitchState,
                initialRecordingStatusPending = input.initialRecordingStatusPending,
                recordingAuthorityPending = input.recordingAuthorityPending,
                homeStartPending = input.homeStartPending,
                connectionState = input.connectionState,
                fileCatalogEnabled = input.fileCatalogEnabled,
                pendingImportCount = input.pendingImportCount,
                checkingFiles = input.checkingFiles,
                summaryBar = rawSummary,
                automaticStartFailure = input.automaticStartFailure,
                deviceSpace = input.deviceSpace,
                batteryPercent = input.batteryPercent,
                thresholds = input.thresholds
            )
            // True only for a task with localOnly set and device type MR20; with no task, the ==
            // true check yields false.
            val localOnlySaved = input.task?.let { task ->
                task.localOnly && task.deviceType == DeviceType.MR20
            } == true
            // Built only when the bar is Paused, which covers PARTIAL_DONE, NEEDS_REVIEW and every
            // paused phase. pausedByRecording is true only for PAUSED_RECORDING.
            val pausedContext = if (rawSummary == SummaryBarState.Paused && input.task != null) {
                val task = input.task
                // remainingCount is null for an empty file list, otherwise the number of files not
                // DONE. Example: 5 files with 3 DONE gives 2.
                PausedContext(
                    pausedByRecording = task.phase == ImportTaskPhase.PAUSED_RECORDING,
                    remainingCount = task.files.takeIf { it.isNotEmpty() }
                        ?.count { it.state != ImportFileState.DONE }
                )
            } else {
                null
            }
            return HomeSyncProjection(
                capsule = capsule,
                pill = resolvedPill,
                summaryBar = rawSummary,
                successRemainingMs = success.remainingMs,
                connectionSuccessRemainingMs = input.connectionSuccessRemainingMs,
                expiredCompletion = success.expired,
                localOnlySaved = localOnlySaved,
                pausedContext = pausedContext
            )
        }

        fun fileCatalogEnabled(profileFileCatalogEnabled: Boolean): Boolean {
            return profileFileCatalogEnabled
        }

        /**
         * Precedence: no task gives null, then OTA, then MR20 recovery reconciling, then the
         * phase. A task is required even to show OTA.
         */
        fun taskSummary(
            task: ImportTask?,
            syncStatus: FileSyncStatus?,
            connectionState: ConnectionState,
            successRemainingMs: Long?,
            /** Active OTA percent; takes precedence over every import chrome. */
            otaProgressPercent: Int? = null,
            automaticRecoveryPending: Boolean = false
        ): SummaryBarState? {
            task ?: return null
            // The percent is clamped, so 130 shows 100 and -5 shows 0. It applies even to a
            // COMPLETED task.
            otaProgressPercent?.let { return SummaryBarState.Ota(it.coerceIn(0, PERCENT_MAX)) }
            // Recovery overrides only these four phases. An MR20 task in PAUSED_USER, for example,
            // still maps by phase.
            if (
                automaticRecoveryPending &&
                task.deviceType == DeviceType.MR20 &&
                task.phase in setOf(
                    ImportTaskPhase.RUNNING,
                    ImportTaskPhase.INTERRUPTED,
                    ImportTaskPhase.PARTIAL_DONE,
                    ImportTaskPhase.PAUSED_EXHAUSTED
                )
            ) return SummaryBarState.Reconciling
            return when (task.phase) {
                ImportTaskPhase.SETTINGS_REQUIRED -> SummaryBarState.Settings
                // Shows Success only inside the hold window and no bar afterwards, whatever the
                // connection state.
                ImportTaskPhase.COMPLETED -> {
                    if (successRemainingMs != null) SummaryBarState.Success else null
                }
                else -> if (isConnected(connectionState)) {
                    connectedSummaryBar(task, syncStatus)
                } else {
                    SummaryBarState.Failed
                }
            }
        }

        /**
         * Reached from taskSummary only for phases other than SETTINGS_REQUIRED and COMPLETED. It
         * is an expression when with no else, so it must still cover every phase.
         */
        private fun connectedSummaryBar(
            task: ImportTask,
            syncStatus: FileSyncStatus?
        ): SummaryBarState =
            when (task.phase) {
                ImportTaskPhase.SETTINGS_REQUIRED -> SummaryBarState.Settings
                ImportTaskPhase.COMPLETED -> SummaryBarState.Success
                // The shown index is 1-based and clamped to 1..file count, with a floor of 1.
                // Index 0 of 4 shows 1, and 9 shows 4; an empty list shows 1 of 0. overWifiBoost
                // is true only when a status exists and actualWifiMode is true.
                ImportTaskPhase.RUNNING -> SummaryBarState.Importing(
                    currentIndex = (task.currentIndex + 1).coerceIn(1, maxOf(task.files.size, 1)),
                    totalFiles = task.files.size,
                    percent = resolvePercent(task, syncStatus),
                    currentFileRecordingEpochMs = task.currentFile?.recordingEpochMs,
                    overWifiBoost = syncStatus?.actualWifiMode == true,
                    estimatedPercent = ImportTaskBatchProgress.usesEstimatedSizes(task)
                )
                ImportTaskPhase.RECONCILING, ImportTaskPhase.STOP_RECONCILING -> SummaryBarState.Reconciling
                ImportTaskPhase.INTERRUPTED -> SummaryBarState.Failed
                ImportTaskPhase.PAUSED_USER,
                ImportTaskPhase.PAUSED_RECORDING,
                ImportTaskPhase.PAUSED_AWAITING_USER,
                ImportTaskPhase.PAUSED_EXHAUSTED,
                ImportTaskPhase.PARTIAL_DONE,
                ImportTaskPhase.NEEDS_REVIEW -> SummaryBarState.Paused
            }

        /**
         * Importing percent from [ImportTaskBatchProgress.overallFraction] (0..1).
         */
        private fun resolvePercent(task: ImportTask, status: FileSyncStatus?): Int? {
            // Both a status and its identity are needed; without either, the bar shows no percent.
            status ?: return null
            val identity = status.identity ?: return null
            // Rebuilds a progress event from the status so the batch progress calculation can work
            // from it.
            val progressEvent = AppEvent.FileSyncProgressEvent(
                state = status.state,
                pausedByRecording = status.pausedByRecording,
                identity = identity,
                fileByteProgress = status.fileByteProgress
            )
            val fraction = ImportTaskBatchProgress.overallFraction(task, identity, progressEvent)
            // The fraction is truncated, not rounded: 0.999 gives 99 and 0.5 gives 50. A null
            // fraction stays null.
            return fraction?.let { (it * 100).toInt() }
        }

        private fun resolvePill(
            bluetoothEnabled: Boolean,
            isRecording: Boolean,
            recordingSaveState: RecordingSaveState,
            deviceSwitchState: DeviceSwitchState,
            initialRecordingStatusPending: Boolean,
            recordingAuthorityPending: Boolean,
            homeStartPending: Boolean,
            connectionState: ConnectionState,
            fileCatalogEnabled: Boolean,
            pendingImportCount: Int?,
            checkingFiles: Boolean,
            summaryBar: SummaryBarState?,
            automaticStartFailure: AutomaticImportStartFailure?,
            deviceSpace: DeviceFileSyncManager.DeviceSpace?,
            batteryPercent: Int?,
            thresholds: PillThresholds
        ): PillState? {
            // Bluetooth off outranks every other pill, including recording and save states.
            if (!bluetoothEnabled) return PillState.BluetoothOff
            // Recording suppresses every pill.
            if (
                isRecording &&
                deviceSwitchState == DeviceSwitchState.Idle &&
                (bluetoothEnabled || (!recordingAuthorityPending && !homeStartPending)) &&
                !(initialRecordingStatusPending && recordingAuthorityPending)
            ) return null
            // Save pills outrank switching, connection and catalog pills. They depend on the
            // masked state, which is NONE unless the status was current while connected and idle.
            when (recordingSaveState) {
                RecordingSaveState.SAVING -> return PillState.Saving
                RecordingSaveState.PENDING_CONFIRM -> return PillState.SavePendingConfirm
                RecordingSaveState.NONE -> Unit
            }
            // A switch in progress shows Switching or RestoringDevice ahead of any
            // connection-state pill.
            when (deviceSwitchState) {
                is DeviceSwitchState.Connecting,
                is DeviceSwitchState.Disconnecting -> {
                    return if (bluetoothEnabled) PillState.Switching else PillState.BluetoothOff
                }
                is DeviceSwitchState.Restoring -> {
                    return if (bluetoothEnabled) PillState.RestoringDevice else PillState.BluetoothOff
                }
                DeviceSwitchState.Idle -> Unit
            }
            // A connected device with a stale or unconfirmed initial status shows
            // InitialRecordingStatus ahead of the summary bar and every later pill.
            if (initialRecordingStatusPending && recordingAuthorityPending && connectionState == ConnectionState.CONNECTED) {
                return if (bluetoothEnabled) PillState.InitialRecordingStatus else PillState.BluetoothOff
            }
            if (!bluetoothEnabled) {
                // OS Bluetooth off overrides any BLE connection state.
                return PillState.BluetoothOff
            }
            // RECONNECTING and KEY_VERIFYING count as connecting. These return before the
            // summary-bar check, so a Failed bar and a Disconnected pill can both be set.
            when (connectionState) {
                ConnectionState.CONNECTING,
                ConnectionState.RECONNECTING,
                ConnectionState.KEY_VERIFYING -> return PillState.Connecting
                ConnectionState.DISCONNECTED -> return PillState.Disconnected
                ConnectionState.CONNECTED -> Unit
            }
            // A visible summary bar replaces the pill.
            if (summaryBar != null) return null
            // Catalog pills apply only when the catalog is enabled. A start failure outranks the
            // pending count, and a count of 0 or null falls through to the storage and battery
            // checks.
            if (fileCatalogEnabled) {
                // Checking precedes pending: there is no valid pending count while files are still being checked.
                if (checkingFiles) return PillState.Checking
                automaticStartFailure?.let { return PillState.ImportStartBlocked(it) }
                pendingImportCount?.takeIf { it > 0 }?.let { return PillState.PendingImport(it) }
            }
            // The limit follows capacity: 20MB free on a 128MB device is under 32, giving
            // StorageLow, but 40MB is not. On a 1024MB device, 150MB free is under 200, giving
            // StorageLow.
            if (deviceSpace != null && deviceSpace.freeMb < thresholds.forCapacity(deviceSpace.totalMb).storageLowFreeMb) {
                return PillState.StorageLow
            }
            // The check is inclusive, so under DEFAULT 20% shows BatteryLow and 21% does not.
            if (batteryPercent != null && batteryPercent <= thresholds.batteryLowPercent) {
                return PillState.BatteryLow
            }
            return null
        }

        /**
         * remainingMs is set only inside the hold, and expired is true only for a COMPLETED task
         * past it.
         */
        private data class SuccessWindow(val remainingMs: Long?, val expired: Boolean)

        private fun resolveSuccessWindow(input: Input): SuccessWindow {
            val task = input.task
            if (task == null || task.phase != ImportTaskPhase.COMPLETED) {
                return SuccessWindow(null, false)
            }
            /**
             * A missing completedAtMs counts as completing now, which gives the full 3000ms on
             * every call.
             */
            val completedAt = task.completedAtMs ?: input.nowMs
            /**
             * Example: completed at 10_000 and now 11_200 leaves 1800. At 13_000 the result is 0,
             * so the window is expired and no Success bar shows.
             */
            val remaining = SUCCESS_HOLD_MS - (input.nowMs - completedAt)
            return if (remaining > 0) SuccessWindow(remaining, false) else SuccessWindow(null, true)
        }

        /**
         * No summary bar while recording or while a recording save is pending.
         */
        private fun resolveSummaryBar(input: Input, success: SuccessWindow): SummaryBarState? {
            // Reads the masked values, so stale recording evidence from a disconnected device does
            // not hide the bar.
            if (input.isRecording || input.recordingSaveState != RecordingSaveState.NONE) {
                return null
            }
            return taskSummary(
                task = input.task,
                syncStatus = input.syncStatus,
                connectionState = input.connectionState,
                successRemainingMs = success.remainingMs,
                otaProgressPercent = input.otaProgressPercent,
                automaticRecoveryPending = input.automaticRecoveryPending
            )
        }

        private fun isConnected(state: ConnectionState): Boolean = state == ConnectionState.CONNECTED
    }
}
