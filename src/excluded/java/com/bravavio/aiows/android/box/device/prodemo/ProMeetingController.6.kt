package com.bravavio.aiows.android.box.device.prodemo

import com.google.gson.JsonObject
import com.bravavio.aiows.android.common.network.ApiClient
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// This file shows part of the class ProMeetingController. This part holds the guest share
// actions (create, audio change, revoke), the guarded runner that launches them, and the
// guest URL lookup. Members of the class used here, declared in other parts:
//   val state: StateFlow<ProMeetingState>
//   val guestShares: StateFlow<ProGuestShareState>
//   private fun valid(): Boolean
//   suspend fun prepare(s: String? = null): ProMeeting
//   private suspend fun readCapabilities()
//   private suspend fun refreshAuth()
class ProMeetingController(
    private val client: ProLiveClient,
    private val path: String,
) : ProGuestShareActions {
    // This controller owns guest share lifecycle and its publicly exposed URL.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutable = MutableStateFlow(ProMeetingState())

    private var generation = 0L
    private var selectionRevision = 0L
    private val guestAttempt = ProGuestShareAttempt()
    private val guestMutable = MutableStateFlow(ProGuestShareState())

    private var guestAction: Job? = null

    override fun createGuestShare(allowAudio: Boolean) {
        // The meeting is captured before launch; null, or a blocked preparation share, makes the
        // action prepare a meeting instead.
        val expected = mutable.value.meeting
            ?.takeIf { !mutable.value.preparationShareBlocked }
        val selection = selectionRevision
        guestOperation {
            readCapabilities()
            check(mutable.value.capabilities?.guestShares == true)
            // Aborts when the selection changed while capabilities were being read, so the share
            // is never created for a meeting picked afterwards.
            check(selectionRevision == selection)
            val current = if (expected != null) {
                check(mutable.value.meeting?.id == expected.id &&
                    !mutable.value.preparationShareBlocked)
                expected
            } else {
                prepare()
            }
            check(current.state != "cancelled")
            val payload = JsonObject().apply {
                // The request id comes from guestAttempt for this meeting and audio choice; it is
                // only reset by a confirmed revoke.
                addProperty("client_request_id",
                    guestAttempt.requestId(current.id, allowAudio))
                addProperty("allow_audio", allowAudio)
            }
            val value = client.json(
                "$path/${current.id}/guest-shares", payload = payload)
            val grant = ProGuestShareWire.grant(value, current.id, current.meetingId, ApiClient.BASE_URL)
            // The meeting may have changed during the network call; a grant for a meeting no
            // longer held is discarded through the failure path.
            if (valid() && mutable.value.meeting?.id == current.id) {
                guestAttempt.confirmed(grant)
                guestMutable.value = ProGuestShareState(
                    meetingId = current.id,
                    capabilities = mutable.value.capabilities,
                    grant = grant,
                )
            } else {
                throw IllegalStateException("Check failed.")
            }
        }
    }

    override fun setGuestAudio(allowed: Boolean) {
        // Audio changes and revocation need an active grant; without one the call does nothing.
        val grant = guestMutable.value.grant?.takeIf { it.active } ?: return
        guestOperation {
            val current = requireNotNull(mutable.value.meeting)
            check(current.id == grant.meetingId)
            val payload = JsonObject().apply { addProperty("allow_audio", allowed) }
            val value = client.json(
                "$path/${current.id}/guest-shares/${grant.id}",
                method = "PATCH", payload = payload)
            val updated = ProGuestShareWire.grant(value, current.id, current.meetingId, ApiClient.BASE_URL)
            if (valid() && mutable.value.meeting?.id == current.id) {
                guestMutable.value = ProGuestShareState(
                    meetingId = current.id,
                    capabilities = mutable.value.capabilities,
                    grant = updated,
                )
            } else {
                throw IllegalStateException("Check failed.")
            }
        }
    }

    override fun revokeGuestShare() {
        val grant = guestMutable.value.grant?.takeIf { it.active } ?: return
        guestOperation {
            val current = requireNotNull(mutable.value.meeting)
            check(current.id == grant.meetingId)
            val value = client.json(
                "$path/${current.id}/guest-shares/${grant.id}", method = "DELETE")
            val revoked = ProGuestShareWire.grant(value, current.id, current.meetingId, ApiClient.BASE_URL)
            // A DELETE reply whose grant is still active counts as a failure, so the attempt is
            // cleared only when the server reports it inactive.
            if (!revoked.active && valid() && mutable.value.meeting?.id == current.id) {
                guestAttempt.clear()
                guestMutable.value = ProGuestShareState(
                    meetingId = current.id,
                    capabilities = mutable.value.capabilities,
                    grant = revoked,
                )
            } else {
                throw IllegalStateException("Check failed.")
            }
        }
    }

    private fun guestOperation(block: suspend () -> Unit) {
        // Only one guest action runs at a time; a call made while another is active, or while
        // valid() is false, is dropped, not queued.
        if (guestAction?.isActive == true || !valid()) return
        // The generation is captured at launch so later state writes are skipped once generation
        // has moved on, keeping a stale action from touching newer guest state.
        val iteration = generation
        guestMutable.value = guestMutable.value.copy(busy = true, failed = false)
        guestAction = scope.launch {
            try {
                refreshAuth()
                block()
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                if (valid() && generation == iteration) {
                    // Any failure drops the held grant, so guestUrl() returns null until a later
                    // action succeeds.
                    guestMutable.value = guestMutable.value.copy(grant = null, failed = true)
                }
            } finally {
                if (generation == iteration) {
                    guestMutable.value = guestMutable.value.copy(busy = false)
                }
            }
        }
    }

    override fun guestUrl(): String? {
        val held = guestMutable.value
        val current = held.grant
        // A URL is only exposed while no action is pending or failed, the grant belongs to the
        // held meeting, and it has not yet expired.
        return current?.takeIf {
            valid() &&
                mutable.value.meeting?.id == current.meetingId &&
                !held.busy &&
                !held.failed &&
                !mutable.value.preparationShareBlocked &&
                it.active &&
                it.expiresAt.isAfter(Instant.now())
        }?.url
    }

}
