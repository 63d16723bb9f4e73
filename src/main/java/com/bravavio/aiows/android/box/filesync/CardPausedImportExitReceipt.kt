/*
 * Holds at most one proof that a card-paused import exit was confirmed, bound to a generation,
 * owner, session, client and recording revision. Callers take observation() first, run their
 * checks, then pass that value to record or recordRetiredAttachment. reuse accepts the proof only
 * while every bound value still matches; any mismatch calls invalidate, which also makes older
 * observations useless.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceSession
import com.bravavio.aiows.android.box.device.DeviceType

/** 卡片暂停退出与源端重建之间的收据：只能由同一 owner 的同一次尝试复用, 不匹配即作废. */
internal class CardPausedImportExitReceipt {
  /**
   * Advanced by invalidate, so a record carrying an observation taken before an invalidation is
   * refused.
   */
  private var generation = 0L
  private var receipt: Receipt? = null

  @Synchronized
  fun observation(): Long = generation

  @Synchronized
  fun invalidate() {
    generation++
    receipt = null
  }

  @Synchronized
  fun record(
    observation: Long,
    owner: ImportTaskIdentity,
    session: DeviceSession,
    client: Any,
    recordingRevision: Long,
    shutConfirmed: Boolean,
    wifiTouched: Boolean,
    wifiOffConfirmed: Boolean,
    localWriterExited: Boolean,
    hotspotReleased: Boolean,
  ): Boolean {
    if (observation != generation) return false
    // Cleared before validation, so a refused record also drops any earlier receipt.
    receipt = null
    // Owner and session must both be HERA_CLIP with equal account epoch and case-insensitive MAC.
    // If Wi-Fi was touched, Wi-Fi off and hotspot release must both be confirmed; otherwise shut
    // and writer exit suffice.
    if (owner.deviceType != DeviceType.HERA_CLIP ||
      session.ref.type != DeviceType.HERA_CLIP ||
      owner.accountEpoch != session.accountEpoch ||
      !owner.deviceMac.equals(session.ref.mac, ignoreCase = true) ||
      !shutConfirmed ||
      !localWriterExited ||
      (wifiTouched && (!wifiOffConfirmed || !hotspotReleased))
    ) return false
    receipt = Receipt(generation, owner, session, client, recordingRevision)
    return true
  }

  @Synchronized
  fun recordRetiredAttachment(
    observation: Long,
    owner: ImportTaskIdentity,
    previous: DeviceSession,
    fresh: DeviceSession,
    client: Any,
    recordingRevision: Long,
    localWriterExited: Boolean,
    idleAndHotspotOffConfirmed: Boolean,
  ): Boolean {
    if (observation != generation) return false
    receipt = null
    if (
      !WifiBoostCleanupPlanner.isCardReconnectCandidate(previous, fresh) ||
      !localWriterExited ||
      !idleAndHotspotOffConfirmed ||
      owner.accountEpoch != fresh.accountEpoch ||
      owner.deviceType != fresh.ref.type ||
      !owner.deviceMac.equals(fresh.ref.mac, ignoreCase = true)
    ) return false
    // Binds the fresh session, not the previous one, so reuse must present the replacement
    // session.
    receipt = Receipt(generation, owner, fresh, client, recordingRevision)
    return true
  }

  @Synchronized
  fun reuse(
    owner: ImportTaskIdentity?,
    session: DeviceSession?,
    client: Any?,
    recordingRevision: Long,
    localTransportIdle: Boolean,
  ): Boolean {
    val active = receipt ?: return false
    val matches =
      generation == active.generation &&
        owner != null && owner.sameAttempt(active.owner) &&
        session == active.session &&
        client === active.client &&
        recordingRevision == active.recordingRevision &&
        localTransportIdle
    // One failed reuse discards the receipt and advances the generation, so the receipt cannot be
    // retried; client is compared by identity.
    if (!matches) invalidate()
    return matches
  }

  private data class Receipt(
    val generation: Long,
    val owner: ImportTaskIdentity,
    val session: DeviceSession,
    val client: Any,
    val recordingRevision: Long,
  )
}
