/*
 * Holds an import task identity together with its file key and source size.
 */
package com.bravavio.aiows.android.box.filesync

data class AutomaticImportRecoveryUi(
    val identity: ImportTaskIdentity,
    val fileKey: String,
    val sourceSize: Long,
)
