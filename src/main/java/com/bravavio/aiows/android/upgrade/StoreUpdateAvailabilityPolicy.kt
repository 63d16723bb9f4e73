/*
 * Turns the Play availability flags into an outcome settled before the server force probe, or null
 * when the probe must still run.
 */
package com.bravavio.aiows.android.upgrade

internal object StoreUpdateAvailabilityPolicy {
  fun beforeForceProbe(
    updateAvailable: Boolean,
    inProgress: Boolean,
    downloaded: Boolean,
    noUpdateConfirmed: Boolean,
  ): StoreUpdateOutcome? =
      when {
        // Checked first, so an update that is available or already running always goes on to the
        // probe, even if it is also downloaded.
        updateAvailable || inProgress -> null
        downloaded -> StoreUpdateOutcome.FLOW_LAUNCHED
        // If no flag is set, for example when availability is unknown, the result is UNREACHABLE.
        noUpdateConfirmed -> StoreUpdateOutcome.NO_UPDATE
        else -> StoreUpdateOutcome.UNREACHABLE
      }
}
