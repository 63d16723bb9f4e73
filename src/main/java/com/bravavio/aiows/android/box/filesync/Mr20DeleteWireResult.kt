package com.bravavio.aiows.android.box.filesync

// Terminal wire result of a single-file delete.
enum class Mr20DeleteWireResult {
  ACK_OK,
  ACK_ERR,
  /**
   * The wire exchange ended without a known ack, so the file's state is uncertain.
   */
  OUTCOME_UNKNOWN,
}
