/*
 * Pairs the task's phase, or null without a task, with journals unchanged.
 */
package com.bravavio.aiows.android.box.filesync

internal suspend fun importPhaseWithJournals(
    phaseTask: ImportTask?,
    journals: List<DeviceManualImportJournal>
): Pair<ImportTaskPhase?, List<DeviceManualImportJournal>> = phaseTask?.phase to journals
