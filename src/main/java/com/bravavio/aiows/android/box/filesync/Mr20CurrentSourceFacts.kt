/*
 * Keeps per-file source facts from MR20 catalog listings, one import task at a time. capture
 * checks that the identity and scope agree on an MR20 device and account, then keys each file by
 * device, directory and name. forFile serves back only facts that match the caller.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType

internal object Mr20CurrentSourceFacts {
  /**
   * The pair is replaced as a whole, so an unlocked forFile read sees an identity together with
   * its own map.
   */
  @Volatile
  private var current: Pair<ImportTaskIdentity, Map<String, Mr20CurrentSourceFact>>? = null

  @Synchronized
  fun capture(
    identity: ImportTaskIdentity,
    scope: Mr20CatalogScope,
    files: List<DeviceCatalogFile>,
  ) {
    // Any mismatch drops the listing silently and keeps the earlier facts.
    if (
      identity.deviceType != DeviceType.MR20 ||
      scope.device.type != DeviceType.MR20 ||
      identity.accountEpoch != scope.accountEpoch ||
      !identity.deviceMac.equals(scope.device.mac, ignoreCase = true) ||
      scope.catalogRequestId <= 0L ||
      files.any { it.sizeBytes < 0L }
    ) {
      return
    }
    val facts =
      files.associate { file ->
        val fileKey = SyncedDeviceFileStore.buildKey(scope.device.mac, file.directory, file.name)
        fileKey to
          Mr20CurrentSourceFact(
            taskId = identity.taskId,
            accountEpoch = scope.accountEpoch,
            sessionEpoch = scope.sessionEpoch,
            catalogRequestId = scope.catalogRequestId,
            fileKey = fileKey,
            sizeBytes = file.sizeBytes,
          )
      }
    val sameTask = current?.takeIf { (active, _) -> active.sameTask(identity) }
    // For the same task, new facts win per key: a stored size of 10 followed by a listed 12 gives
    // 12. A different task starts fresh.
    current = identity to ((sameTask?.second).orEmpty() + facts)
  }

  fun forFile(
    identity: ImportTaskIdentity,
    fileKey: String,
    sessionEpoch: Long,
  ): Mr20CurrentSourceFact? {
    val active = current?.takeIf { (activeIdentity, _) -> activeIdentity.sameTask(identity) } ?: return null
    // Returns null unless the fact is valid and matches the task, account and the caller's session
    // epoch.
    return active.second[fileKey]
      ?.takeIf { fact ->
        fact.valid &&
          fact.taskId == identity.taskId &&
          fact.accountEpoch == identity.accountEpoch &&
          fact.sessionEpoch == sessionEpoch
      }
  }
}
