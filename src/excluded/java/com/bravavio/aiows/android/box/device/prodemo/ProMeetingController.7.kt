package com.bravavio.aiows.android.box.device.prodemo

import com.google.gson.JsonObject
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.bean.ShareCreateResponse
import com.bravavio.aiows.android.common.network.bean.ShareLinkVo
import com.bravavio.aiows.android.home.actions.ShareLinkRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class ProMeetingController internal constructor(
    private val client: ProLiveClient,
    private val scope: CoroutineScope,
) : ProGuestShareActions {
    private val mutable = MutableStateFlow(ProMeetingState())
    private val guestMutable = MutableStateFlow(ProGuestShareState())
    private var action: Job? = null
    private var guestAction: Job? = null
    private var generation = 0L

    /**
     * Drops guest share state and any verification so nothing from the previous meeting stays
     * visible.
     */
    private fun clearPrivateResults() {
        guestMutable.value = ProGuestShareState()
        mutable.value = mutable.value.copy(
            shareLoading = false,
            verification = null,
            verificationLoading = false,
        )
    }

    suspend fun prepareForGuestShare(): ProMeeting {
        // A guest share in progress must finish before another preparation starts.
        check(guestAction?.isActive != true) { "分享操作尚未完成" }
        val meeting = prepare()
        // Preparation must still be valid, unblocked and for the same meeting once it returns,
        // since state may change while it suspends.
        check(valid() && !mutable.value.preparationShareBlocked && mutable.value.meeting?.id == meeting.id)
        check(meeting.state == "prepared") { "当前已有会议进行中，请分享当前会议" }
        return meeting
    }

    fun prepareForShare() {
        // A second request while one is running is ignored rather than queued.
        if (action?.isActive == true) return
        action = scope.launch {
            try {
                prepare()
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                mutable.value = mutable.value.copy(processingMessage = R.string.pro_flow_retry)
            }
        }
    }

    override fun share(onReady: (String) -> Unit) {
        if (action?.isActive == true) return
        // Captures the current generation so results arriving after a reset can be recognised and
        // dropped.
        val epoch = generation
        guestMutable.value = guestMutable.value.copy(
            loading = true,
            failed = false,
        )
        action = scope.launch {
            try {
                // An existing meeting is reused unless preparation blocked sharing, in which case
                // it is prepared again.
                val meeting = mutable.value.meeting
                    ?.takeUnless { mutable.value.preparationShareBlocked }
                    ?: prepare()
                // A cancelled meeting cannot be shared.
                check(meeting.state != "cancelled")
                val created = client.json(
                    "/v3/shares",
                    body = JsonObject().apply {
                        addProperty("source_type", "meeting")
                        addProperty("source_id", meeting.meetingId)
                        addProperty("link_version", 2)
                    },
                )
                val share = ShareCreateResponse(
                    true,
                    ShareLinkVo(
                        ProLiveWire.string(created, "public_id"),
                        ProLiveWire.string(created, "url"),
                        ProLiveWire.string(created, "source_type"),
                        ProLiveWire.string(created, "created_at"),
                        // "reused" is only taken when it is a JSON boolean.
                        created.get("reused")
                            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
                            ?.asBoolean,
                    ),
                )
                val url = requireNotNull(ShareLinkRepository.validatedUrl(share, "meeting"))
                // The link is handed out only if nothing reset the controller since this call
                // started and the prepared meeting is still the current one, so a stale link never
                // reaches onReady.
                if (valid() && generation == epoch && mutable.value.meeting?.id == meeting.id) {
                    onReady(url)
                }
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                mutable.value = mutable.value.copy(processingMessage = R.string.pro_flow_retry)
                if (valid() && generation == epoch) {
                    guestMutable.value = guestMutable.value.copy(failed = true)
                }
            } finally {
                // Only the call whose epoch still matches clears loading; after a reset a newer
                // state owns the flag and must not be touched.
                if (generation == epoch) {
                    guestMutable.value = guestMutable.value.copy(loading = false)
                }
            }
        }
    }

}
