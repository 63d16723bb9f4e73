package com.bravavio.aiows.android.box.filesync

internal data class AutomaticImportRecoveryUi(
    val identity: ImportTaskIdentity,
    val fileKey: String,
    val sourceSize: Long,
)
