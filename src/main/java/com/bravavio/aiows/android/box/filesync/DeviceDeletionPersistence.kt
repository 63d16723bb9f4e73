/*
 * Storage contract for device-deletion tasks: read loads one owner's tasks, and save writes a
 * list.
 */
package com.bravavio.aiows.android.box.filesync

interface DeviceDeletionPersistence {
    suspend fun read(ownerFingerprint: String): List<DeviceDeletionTask>
    suspend fun save(tasks: List<DeviceDeletionTask>)
}
