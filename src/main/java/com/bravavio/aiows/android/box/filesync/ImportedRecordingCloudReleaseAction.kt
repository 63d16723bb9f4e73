/*
 * Callable action that hands an imported recording to a new ImportedRecordingCloudAdmission built
 * from the coordinator's context.
 */
package com.bravavio.aiows.android.box.filesync

internal class ImportedRecordingCloudReleaseAction(
    private val coordinator: FileSyncCoordinator
) {
    suspend operator fun invoke(recording: ImportedRecording) {
        ImportedRecordingCloudAdmission(coordinator.context).launch(recording)
    }
}
