package com.bravavio.aiows.android.box.device.prodemo

import java.time.Instant

/** A guest share of a meeting for a Pro device card. */
data class ProGuestShare(
  val id: String,
  val meetingId: String,
  val cardId: String,
  val publicId: String,
  val url: String,
  val status: String,
  val allowAudio: Boolean,
  val createdAt: Instant,
  val expiresAt: Instant,
) {
  /**
   * Matches only the exact lowercase string; any other status counts as inactive.
   */
  val active: Boolean get() = status == "active"
}
