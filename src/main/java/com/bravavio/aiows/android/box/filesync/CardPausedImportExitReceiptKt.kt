/*
 * Both helpers re-check admitted() after each step, so losing admission at any point returns false
 * even when the step itself succeeded.
 */
@file:JvmName("CardPausedImportExitReceiptKt")

package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceSession

internal suspend fun verifyCardPauseExitOrProbe(admitted: () -> Boolean, reusePauseExit: () -> Boolean, probeUnknownExit: suspend () -> Boolean): Boolean {
  if (!admitted()) return false
  // A reused receipt skips the probe; probeUnknownExit runs only when reuse fails.
  if (reusePauseExit()) return admitted()
  return probeUnknownExit() && admitted()
}

internal suspend fun rebuildCardPauseSource(
  admitted: () -> Boolean,
  stopLocalWriter: suspend () -> Boolean,
  readOldIdle: suspend () -> Boolean,
  replaceAttachment: suspend () -> DeviceSession?,
  confirmFreshIdleAndHotspotOff: suspend (DeviceSession) -> Boolean,
  retainFreshProof: (DeviceSession) -> Boolean,
): Boolean {
  // The writer is stopped before the old idle state is read, and the attachment is replaced only
  // after both succeed.
  if (!admitted() || !stopLocalWriter() || !admitted() || !readOldIdle() || !admitted()) return false
  val fresh = replaceAttachment() ?: return false
  return admitted() && confirmFreshIdleAndHotspotOff(fresh) && admitted() && retainFreshProof(fresh) && admitted()
}
