/*
 * Tracks one outstanding status query and decides whether it is still valid for the current
 * session, client, time and generation.
 */
package com.bravavio.aiows.android.box.recording

import com.bravavio.aiows.android.box.device.DeviceSession

/** 保存状态查询的会话、客户端引用和超时期限。 */
class RecordingStatusQuery(
    val session: DeviceSession,
    private val client: Any,
    val deadlineElapsedRealtimeMs: Long,
    private val generation: Long = 0L,
    val wireSerial: Long? = null,
) {
    /** 属于同一会话和客户端且未超时的查询才有效。 */
    fun activeFor(
        currentSession: DeviceSession?,
        currentClient: Any?,
        nowMs: Long,
    ): Boolean =
        belongsTo(currentSession, currentClient) && nowMs < deadlineElapsedRealtimeMs

    /**
     * Session is compared by equality but client by reference identity, so an equal but distinct
     * client object does not match. activeForRecording also needs both serials non-null and equal.
     */
    fun belongsTo(currentSession: DeviceSession?, currentClient: Any?): Boolean =
        currentSession == session && currentClient === client

    /** 回包序号与录音代际都匹配且查询仍有效时才接受。 */
    fun activeForRecording(
        session: DeviceSession?,
        client: Any?,
        now: Long,
        retainedDeviceGeneration: Long,
        currentExactReply: Long?,
    ): Boolean = currentExactReply != null &&
        wireSerial != null &&
        currentExactReply == wireSerial &&
        retainedDeviceGeneration == generation &&
        activeFor(session, client, now)
}
