/*
 * Guest-share operations for a meeting: loading, creating, revoking, audio toggle and URL, with
 * state published through guestShares.
 */
package com.bravavio.aiows.android.box.device.prodemo

import kotlinx.coroutines.flow.StateFlow

interface ProGuestShareActions {
  val guestShares: StateFlow<ProGuestShareState>

  fun loadGuestShares()

  fun setGuestAudio(allowed: Boolean)

  fun createGuestShare(allowAudio: Boolean)

  fun revokeGuestShare()

  fun guestUrl(): String?

  fun share(onReady: (String) -> Unit)
}
