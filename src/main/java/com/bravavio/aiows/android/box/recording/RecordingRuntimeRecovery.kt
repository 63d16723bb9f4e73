/*
 * Checks that the recording is current, preempts file sync, awaits release, then sends only if
 * release succeeded and the recording is still current after the await.
 */
package com.bravavio.aiows.android.box.recording

/** 文件通道释放后发送 MR20 RT 查询。 */
suspend fun queryRecordingRuntimeAfterRelease(
    isCurrentRecording: () -> Boolean,
    preempt: () -> Unit,
    awaitRelease: suspend () -> Boolean,
    send: () -> Boolean,
): Boolean {
    if (!isCurrentRecording()) return false
    preempt()
    val released = awaitRelease()
    return released && isCurrentRecording() && send()
}
