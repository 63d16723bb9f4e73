/*
 * Keeps only persisted telemetry entries stamped with the current owner.
 */
package com.bravavio.aiows.android.common.telemetry

object TelemetryOwnership {

  /**
   * Both owners need non-blank fingerprints; after that, generation and fingerprint must both be
   * equal.
   */
  fun isCurrent(entryOwner: TelemetryOwner?, currentOwner: TelemetryOwner?): Boolean {
    val e = entryOwner ?: return false
    if (e.fingerprint.isNullOrBlank()) return false
    val c = currentOwner ?: return false
    if (c.fingerprint.isNullOrBlank()) return false
    return e == c
  }

  /**
   * Also drops entries whose event is null.
   */
  fun filterRestorable(
    entries: List<PersistedTelemetryEntry>,
    currentOwner: TelemetryOwner?
  ): List<PersistedTelemetryEntry> =
    entries.filter { entry -> entry.event != null && isCurrent(entry.owner, currentOwner) }
}
