/*
 * Records the key of a request's first file when the task had already started before this
 * transport took over, and later recognises that same file only for a request of the same attempt.
 */
package com.bravavio.aiows.android.box.filesync

internal class Mr20WifiHandoff(
    initialRequest: DeviceFileImportRequest,
    taskAlreadyStarted: Boolean,
) {
    private val identity = initialRequest.identity
    private val startedFileKey =
        initialRequest.files.firstOrNull()
            ?.takeIf { taskAlreadyStarted }
            ?.key(identity.deviceMac)

    /**
     * False whenever taskAlreadyStarted was false or the request had no files, because
     * startedFileKey is then null.
     */
    fun alreadyStarted(request: DeviceFileImportRequest, file: ImportTaskFile): Boolean =
        startedFileKey != null &&
            request.identity.sameAttempt(identity) &&
            file.key(identity.deviceMac) == startedFileKey

    /**
     * Same answer as alreadyStarted; the session passes it as trustedOnlyForUpgrade when
     * inspecting a resume.
     */
    fun trustedPrefixOnly(request: DeviceFileImportRequest, file: ImportTaskFile): Boolean =
        alreadyStarted(request, file)
}
