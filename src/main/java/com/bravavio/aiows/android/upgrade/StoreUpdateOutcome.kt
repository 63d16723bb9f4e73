package com.bravavio.aiows.android.upgrade

/**
 * Per-platform store-update outcome reported back to the host.
 *
 * - [FLOW_LAUNCHED]: a store update flow was launched, or a downloaded update is pending and the
 *   restart confirmation was queued.
 * - [IN_PROGRESS]: an update download is already running.
 * - [NO_UPDATE]: there is no update to offer right now.
 * - [STORE_ONLY]: an update could not be delivered through the in-app flow.
 * - [UNREACHABLE]: the store could not be queried.
 */
internal enum class StoreUpdateOutcome {
  /**
   * Also covers a downloaded update whose restart prompt was queued, not only a freshly launched
   * flow.
   */
  FLOW_LAUNCHED,
  IN_PROGRESS,
  NO_UPDATE,
  /**
   * Returned when IMMEDIATE or FLEXIBLE is disallowed or the launch fails or throws.
   */
  STORE_ONLY,
  UNREACHABLE;
}
