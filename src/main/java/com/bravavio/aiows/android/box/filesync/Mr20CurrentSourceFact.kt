package com.bravavio.aiows.android.box.filesync

// One MR20 catalog entry's current source identity, bound to the
// account/session/request generation and size it was observed with.
data class Mr20CurrentSourceFact(
  val taskId: String,
  val accountEpoch: Long,
  val sessionEpoch: Long,
  val catalogRequestId: Long,
  val fileKey: String,
  val sizeBytes: Long,
) {
  /**
   * Zero epochs are allowed, but a catalog request id must be positive and the size non-negative.
   */
  val valid: Boolean
    get() =
      taskId.isNotBlank() &&
        accountEpoch >= 0L &&
        sessionEpoch >= 0L &&
        catalogRequestId > 0L &&
        fileKey.isNotBlank() &&
        sizeBytes >= 0L
}
