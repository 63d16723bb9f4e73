/*
 * Detects a HERA_CLIP device whose reported Wi-Fi credentials fail local checks and, at a file
 * boundary between imports, asks it to resync them. onMessage receives device messages. It marks
 * the active session as suspect, feeds Wi-Fi states into the current ChangeWindow and completes
 * the pending Wait. atFileBoundary runs the repair under a mutex, sending commands through query
 * and awaiting those replies. The volatile fields suspect, waiting and changeWindow link the two
 * paths and are cleared when an attempt ends. Most steps re-check allowed, so a change of session,
 * ownership or opportunity aborts the attempt.
 */
package com.bravavio.aiows.android.box.filesync

import com.ralsanix.ai.box.sdk.protocol.DeviceProtocol
import com.ralsanix.ai.box.sdk.protocol.McuMessage
import com.bravavio.aiows.android.box.device.DeviceProfileRegistry
import com.bravavio.aiows.android.box.device.DeviceSession
import com.bravavio.aiows.android.box.device.DeviceType
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull

internal class CardWifiCredentialRepair(
  private val currentSession: () -> DeviceSession?,
  private val send: (
    command: ByteArray,
    allowSubmission: () -> Boolean,
    onSubmitted: () -> Unit,
  ) -> Boolean,
  private val exitDataChannel: suspend () -> Boolean,
  private val consumeBudget: (ImportTaskIdentity, DeviceSession) -> Boolean,
  private val budgetAvailable: (ImportTaskIdentity, DeviceSession) -> Boolean = { _, _ -> true },
  private val replyTimeoutMs: Long = 5_000L,
  private val pause: suspend () -> Unit = { delay(500) },
) {
  private val mutex = Mutex()

  // Set by onMessage when an invalid WifiInfo arrives from the active session; a repair only
  // starts when this equals the current session, and the finally block clears it whatever the
  // outcome.
  @Volatile private var suspect: DeviceSession? = null
  @Volatile private var waiting: Wait? = null
  @Volatile private var changeWindow: ChangeWindow? = null

  fun onMessage(message: McuMessage, source: DeviceSession?) {
    val active = currentSession() ?: return
    if (source != active || active.ref.type != DeviceType.HERA_CLIP) return
    if (message is McuMessage.WifiInfo && invalid(message)) suspect = active
    if (message is McuMessage.WifiState) {
      changeWindow?.takeIf { it.session == source }?.observe(message.state)
    }
    val pending = waiting
    // Only replies that arrive after the command was marked submitted count, so a matching message
    // that came in before sending cannot complete the wait.
    if (pending != null && pending.submitted && pending.session == source && pending.accepts(message)) {
      pending.reply.complete(message)
    }
  }

  suspend fun atFileBoundary(
    identity: ImportTaskIdentity,
    hasPendingWifiOpportunity: () -> Boolean,
    stillOwned: () -> Boolean,
  ): Boolean {
    val session = currentSession() ?: return false
    if (suspect != session || session.ref.type != DeviceType.HERA_CLIP) return false
    // tryLock instead of lock, so a concurrent boundary call returns false at once rather than
    // queueing a second repair.
    if (!mutex.tryLock()) return false
    val protocol = DeviceProfileRegistry.profileFor(DeviceType.HERA_CLIP)?.protocol
      ?: return mutex.unlockReturning(false)
    return try {
      if (!allowed(hasPendingWifiOpportunity, stillOwned, session, identity)) return false
      if (!budgetAvailable(identity, session)) return false
      if (!exitDataChannel()) return false
      if (!allowed(hasPendingWifiOpportunity, stillOwned, session, identity)) return false

      // Two successive reads must both be invalid before anything is changed. If either read is
      // not invalid, the result is valid(read); a read without strict evidence and three segments,
      // for example, returns false without a resync.
      val before = credentials(protocol, session, hasPendingWifiOpportunity, stillOwned, identity) ?: return false
      if (!invalid(before)) return valid(before)
      val reconfirmed = credentials(protocol, session, hasPendingWifiOpportunity, stillOwned, identity) ?: return false
      if (!invalid(reconfirmed)) return valid(reconfirmed)

      val status = query(
        session, hasPendingWifiOpportunity, stillOwned, identity, protocol.buildGetStatus(),
      ) { it is McuMessage.Status } as? McuMessage.Status ?: return false
      // A non-zero status aborts before the budget is spent.
      if (status.value != 0 || !allowed(hasPendingWifiOpportunity, stillOwned, session, identity)) return false
      // Budget is consumed only after every earlier check passed, so attempts abandoned before
      // this point cost nothing.
      if (!consumeBudget(identity, session)) return false
      val observation = ChangeWindow(session)
      changeWindow = observation
      // The identity check makes submission fail once the window has been replaced or cleared by
      // the finally block.
      fun canSubmit() = changeWindow === observation && allowed(
        hasPendingWifiOpportunity, stillOwned, session, identity,
      )
      if (!canSubmit()) return false
      if (!send(protocol.buildSyncWifiCredentials(), ::canSubmit) { if (canSubmit()) observation.onSubmitted() }) return false
      // This waits only for the send to be submitted, not for any device reply; confirmation comes
      // through observe.
      withTimeoutOrNull(replyTimeoutMs) { observation.submission.await() } ?: return false
      // Poll the Wi-Fi state until the change window confirms the credential update.
      repeat(40) {
        if (!allowed(hasPendingWifiOpportunity, stillOwned, session, identity)) return false
        pause()
        val state = query(
          session, hasPendingWifiOpportunity, stillOwned, identity, protocol.buildWifiState(),
        ) { it is McuMessage.WifiState } as? McuMessage.WifiState ?: return false
        // Both conditions are needed; a state of 0 or 7 before the 4-then-6 sequence is seen keeps
        // polling.
        if (observation.confirmed && state.state in setOf(0, 7)) {
          val fresh = credentials(protocol, session, hasPendingWifiOpportunity, stillOwned, identity)
            ?: return false
          return valid(fresh)
        }
      }
      false
    } finally {
      suspect = null
      waiting = null
      changeWindow = null
      mutex.unlock()
    }
  }

  // Re-evaluated before and after each exchange; identity must still match the live session's
  // account epoch, type and MAC, with the MAC compared case-insensitively.
  private fun allowed(
    hasPendingWifiOpportunity: () -> Boolean,
    stillOwned: () -> Boolean,
    session: DeviceSession,
    identity: ImportTaskIdentity,
  ): Boolean = hasPendingWifiOpportunity() &&
    stillOwned() &&
    currentSession() == session &&
    identity.accountEpoch == session.accountEpoch &&
    identity.deviceType == session.ref.type &&
    identity.deviceMac.equals(session.ref.normalizedMac, ignoreCase = true)

  private suspend fun credentials(
    protocol: DeviceProtocol,
    session: DeviceSession,
    hasPendingWifiOpportunity: () -> Boolean,
    stillOwned: () -> Boolean,
    identity: ImportTaskIdentity,
  ): McuMessage.WifiInfo? {
    val command = protocol.buildWifiInfo()
    return query(session, hasPendingWifiOpportunity, stillOwned, identity, command) {
      it is McuMessage.WifiInfo
    } as? McuMessage.WifiInfo
  }

  private suspend fun query(
    session: DeviceSession,
    hasPendingWifiOpportunity: () -> Boolean,
    stillOwned: () -> Boolean,
    identity: ImportTaskIdentity,
    command: ByteArray,
    accepts: (McuMessage) -> Boolean,
  ): McuMessage? {
    if (!allowed(hasPendingWifiOpportunity, stillOwned, session, identity)) return null
    // Replacing waiting makes any older Wait unreachable from onMessage, so only the newest query
    // can be completed.
    val wait = Wait(session, accepts, CompletableDeferred())
    waiting = wait
    fun canSubmit() = waiting === wait && allowed(
      hasPendingWifiOpportunity, stillOwned, session, identity,
    )
    return try {
      if (!canSubmit()) return null
      if (!send(command, ::canSubmit) { if (canSubmit()) wait.submitted = true }) return null
      // A timeout yields null, and so does a reply that arrives after the task lost its
      // opportunity or ownership.
      withTimeoutOrNull(replyTimeoutMs) { wait.reply.await() }
        ?.takeIf { allowed(hasPendingWifiOpportunity, stillOwned, session, identity) }
    } finally {
      // Cleared only if still its own, so a newer Wait set meanwhile is left intact.
      if (waiting === wait) waiting = null
    }
  }

  private data class Wait(
    val session: DeviceSession,
    val accepts: (McuMessage) -> Boolean,
    val reply: CompletableDeferred<McuMessage>,
  ) {
    @Volatile var submitted: Boolean = false
  }

  internal class ChangeWindow(val session: DeviceSession) {
    @Volatile var confirmed: Boolean = false
      private set
    private var sawChanging = false
    private var submitted = false
    val submission = CompletableDeferred<Unit>()

    /**
     * Resetting sawChanging discards any state 4 seen before submission, so only post-submission
     * transitions confirm.
     */
    @Synchronized fun onSubmitted() {
      sawChanging = false
      confirmed = false
      submitted = true
      submission.complete(Unit)
    }

    // After submission, state 4 followed by state 6 confirms the change.
    @Synchronized fun observe(state: Int) {
      if (!submitted) return
      if (state == 4) sawChanging = true
      if (state == 6 && sawChanging) confirmed = true
    }
  }

  companion object {
    internal fun hasOpportunity(
      hasNextFile: Boolean,
      nextAllowsWifi: Boolean,
      userRequestedWifi: Boolean,
    ): Boolean = hasNextFile && nextAllowsWifi && userRequestedWifi

    /**
     * SSID length counts UTF-8 bytes, not characters. Example: four segments, SSID "home",
     * password "abc12345" (8 printable ASCII chars) passes; a 7-character password or one
     * containing a tab fails.
     */
    internal fun valid(info: McuMessage.WifiInfo): Boolean {
      if (info.rawSegmentCount != 4 || info.ssid.isBlank()) return false
      if (info.ssid.toByteArray(Charsets.UTF_8).size > 32) return false
      if (info.pwd.length !in 8..63) return false
      return info.pwd.all { it.code in 32..126 }
    }

    /**
     * Requires strict evidence and exactly four segments, so a failing record without that
     * evidence is neither valid nor invalid and never triggers a repair.
     */
    internal fun invalid(info: McuMessage.WifiInfo): Boolean =
      info.strictCredentialEvidence && info.rawSegmentCount == 4 && !valid(info)
  }
}

private inline fun Mutex.unlockReturning(value: Boolean): Boolean {
  unlock()
  return value
}
