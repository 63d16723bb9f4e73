/*
 * Declares what the Wi-Fi transfer code needs from its host. This covers getting and reconnecting
 * or invalidating a control for a MAC and epoch, logging, time and runtime status, and busy and
 * release signals. It also covers readiness and permission checks, version refresh, and queue
 * holding, deletion pauses and file-boundary checks keyed by task identity.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceRuntimeStatus

internal interface Mr20WifiPlatform {
    fun control(): Mr20WifiControl?
    fun log(warning: Boolean, message: String)
    suspend fun reconnect(
        mac: String,
        control: Mr20WifiControl,
        epoch: Long,
        timeoutMs: Long,
        admission: () -> Boolean = { true }
    ): Mr20WifiControl?
    suspend fun invalidate(mac: String, control: Mr20WifiControl, epoch: Long): Boolean
    fun nowMs(): Long
    fun runtimeStatus(): DeviceRuntimeStatus
    fun wakeDeletion()
    fun busy(active: Boolean)
    fun released()
    fun controlReady(): Boolean

    /**
     * Defaults to true, so any implementation that does not override it allows control recovery.
     */
    fun controlRecoveryAllowed(): Boolean = true

    suspend fun refreshVersions(
        identity: Mr20TransferIdentity,
        control: Mr20WifiControl,
        admitted: () -> Boolean
    ): Boolean
    fun connectionLostMessage(): String
    fun continuityOwner(identity: ImportTaskIdentity): Mr20WifiControlOwner?
    suspend fun holdQueue(identity: ImportTaskIdentity): Boolean
    suspend fun pauseForDeletion(identity: ImportTaskIdentity)
    suspend fun fileBoundary(identity: ImportTaskIdentity): Boolean
    fun ownerCurrent(identity: ImportTaskIdentity, owner: Mr20WifiControlOwner?, stable: Boolean = false): Boolean
    fun permissionsReady(): Boolean
}
