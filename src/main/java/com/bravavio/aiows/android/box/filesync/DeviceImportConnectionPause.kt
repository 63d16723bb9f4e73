/*
 * Records an accepted connection pause request, optionally with a retained task and the file keys
 * it keeps or defers.
 */
package com.bravavio.aiows.android.box.filesync

data class DeviceImportConnectionPause(
    val requestId: String,
    val acceptedAtMs: Long,
    val retainedTaskId: String? = null,
    val retainedStartedFileKeys: Set<String> = emptySet(),
    val deferredFileKeys: Set<String>? = null,
)
