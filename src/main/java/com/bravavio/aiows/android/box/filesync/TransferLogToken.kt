/*
 * Extension helpers that turn device files, database rows, local files and strings into log tokens
 * through DiagnosticToken.fileToken, and exceptions into their class name.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.log.DiagnosticToken
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import java.io.File

internal fun DeviceFileSyncManager.DeviceFile.diagnosticFileToken(
    deviceMac: String?
): String {
    // When no device file key is produced, the raw dir/fileName pair is tokenised instead.
    val deviceFileKey = BoxFileIdentity.deviceFileKey(deviceMac, dir, fileName)
    return DiagnosticToken.fileToken(deviceFileKey ?: "$dir/$fileName")
}

internal fun CardFileInfoEntity.diagnosticFileToken(): String {
    val deviceFileKey = BoxFileIdentity.fromEntity(this).deviceFileKey
    return DiagnosticToken.fileToken(deviceFileKey ?: "$deviceDir/$fileName")
}

internal fun File.diagnosticFileToken(): String = DiagnosticToken.fileToken(name)

internal fun String.diagnosticFileToken(): String = DiagnosticToken.fileToken(this)

/**
 * Anonymous classes have an empty simpleName, so they fall back to "Throwable".
 */
internal fun Throwable.diagnosticException(): String =
    javaClass.simpleName.ifEmpty { "Throwable" }
