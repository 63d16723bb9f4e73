/*
 * Holds the three recording import settings as one value: trigger, processing and retention.
 */
package com.bravavio.aiows.android.box.device

data class RecordingImportChoices(
    val automatic: Boolean,
    val localOnly: Boolean,
    val deleteAfterImport: Boolean,
)
