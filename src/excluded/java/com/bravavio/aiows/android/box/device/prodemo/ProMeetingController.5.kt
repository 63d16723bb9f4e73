package com.bravavio.aiows.android.box.device.prodemo

import com.bravavio.aiows.android.box.device.cellular.CellularUploadTarget
import com.bravavio.aiows.android.common.network.ApiClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

internal class ProMeetingController(
    private val scope: CoroutineScope,
    private val target: CellularUploadTarget,
    private val client: ProLiveClient,
    private val mutable: MutableStateFlow<ProMeetingState>,
    private val guestMutable: MutableStateFlow<ProGuestShareState>,
    private val media: ProMeetingReferenceMedia
) : ProGuestShareActions {
    private val path = "/v3/devices/${target.deviceId}/meetings"
    private var generation = 0L
    private var translationJob: Job? = null
    private var feedbackJob: Job? = null
    private var feedbackDraft: MeetingFeedbackDraft? = null
    private var feedbackGeneration = 0L
    private val guestAttempt = ProGuestShareAttempt()
    private var capabilitiesRead = false
    private var prepareRecovery: PrepareRecoveryIntent? = null
    private var resumeJob: Job? = null
    private var journalReadFailed = false

    private suspend fun readOwnerMeeting(
        includeRecordingFailure: Boolean = false
    ): ProMeeting? {
        val root = client.json(path, ProMeetingWire.recordingOutcomeQuery)
        val meetings = (root.getAsJsonArray("meetings") ?: error("\u7f3a\u5c11\u4f1a\u8bae\u5217\u8868"))
            .map { ProMeetingWire.decode(it.asJsonObject, target.deviceId) }
        val active = ProMeetingWire.active(meetings)
        if (active != null) return active
        // Without an active meeting, a single meeting whose recording failed may still be reported
        val recorded = meetings.singleOrNull()
        // When the list is empty or has several meetings, recorded is null, its outcome is null
        // and not in the set, so this returns null.
        if (recorded?.recordingOutcome !in setOf("no_audio", "archive_unavailable")) {
            return null
        }
        // A failed recording is reported only when the caller asks for it. Otherwise the result is
        // null, the same as having no meeting.
        return recorded.takeIf { includeRecordingFailure }
    }

    private suspend fun readCapabilities() {
        if (capabilitiesRead) return
        val capabilities = try {
            ProGuestShareWire.capabilities(
                client.json("/v3/devices/${target.deviceId}/meeting-capabilities")
            )
        } catch (error: ProLiveHttpError) {
            // A 404 is treated as no capabilities rather than a failure. The null result is still
            // stored and marked as read, so it is not fetched again.
            if (error.status == 404) null else throw error
        }
        // The controller may have become invalid during the request. In that case the flag stays
        // false, so a later call fetches again.
        check(valid())
        // This is set only after a successful read, so thrown errors leave the capabilities to be
        // retried.
        capabilitiesRead = true
        mutable.value = mutable.value.copy(
            capabilities = capabilities
        )
    }

    fun selectTranslation(enabled: Boolean) {
        if (!valid() || mutable.value.busy || journalReadFailed) {
            return
        }
        // A pending recovery with no meeting id yet blocks changes until it resolves or is marked
        // unavailable.
        if (prepareRecovery?.let { it.meetingId == null && !it.unavailable } == true) {
            return
        }
        if (mutable.value.meeting?.state in setOf(
                "prepared",
                "recording",
                "reconnecting"
            )
        ) {
            return
        }
        val snapshot = mutable.value
        val pairs = snapshot.capabilities?.translationLanguagePairs ?: emptyMap()
        val source = snapshot.translationSource
            ?.takeIf { pairs.containsKey(it) }
            ?: ProTranslationLanguages.sources.firstOrNull { it in pairs }
        val targets = source?.let { pairs[it].orEmpty() }.orEmpty()
        mutable.value = snapshot.copy(
            translationSelected = enabled && snapshot.capabilities?.translation == true,
            translationSource = source,
            translationTarget = snapshot.translationTarget?.takeIf(targets::contains)
                ?: targets.firstOrNull()
                ?: "en"
        )
    }

    fun selectTranslationLanguage(
        source: String,
        target: String
    ) {
        val snapshot = mutable.value
        if (!valid() || snapshot.busy || snapshot.preparationPending || !snapshot.translationSelected ||
            snapshot.meeting?.state in setOf(
                "prepared",
                "recording",
                "reconnecting"
            )
        ) return
        // Pairs not offered by the capabilities are ignored without any error.
        if (snapshot.capabilities?.translationLanguagePairs?.get(source).orEmpty().contains(target)) {
            mutable.value = snapshot.copy(
                translationSource = source,
                translationTarget = target
            )
        }
    }

    private suspend fun readTranslation(generation: Long) {
        val meeting = mutable.value.meeting ?: return
        val capabilities = mutable.value.capabilities
        if (capabilities?.translation != true) {
            mutable.value = mutable.value.copy(
                translation = null,
                translationUnavailable = false
            )
            return
        }
        try {
            val root = client.json("$path/${meeting.id}/translations")
            val current = mutable.value.meeting
            // A stale generation or a switched meeting means this response belongs to an earlier
            // view, so it is dropped.
            if (!valid() || this.generation != generation || current == null || current.id != meeting.id) return
            val snapshot = ProTranslationWire.decode(root, current)
            // An older revision never overwrites a newer one. An equal revision does replace it.
            if (mutable.value.translation?.let { snapshot.revision < it.revision } != true) {
                mutable.value = mutable.value.copy(
                    translation = snapshot,
                    translationUnavailable = false
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val current = mutable.value.meeting
            if (valid() && this.generation == generation && current != null && current.id == meeting.id) {
                val httpError = error as? ProLiveHttpError
                // These statuses drop the stored translation instead of keeping it
                val cleared = httpError?.status in setOf(401, 403, 404, 410)
                mutable.value = mutable.value.copy(
                    translation = if (cleared) null else mutable.value.translation?.retainExact(current),
                    translationUnavailable = true
                )
            }
        }
    }

    override fun loadGuestShares() = guestOperation {
        readCapabilities()
        val meeting = mutable.value.meeting
            ?.takeUnless { mutable.value.preparationShareBlocked }
        val capabilities = mutable.value.capabilities
        var shown: ProGuestShare? = null
        if (capabilities?.guestShares == true &&
            meeting != null &&
            meeting.state != "cancelled"
        ) {
            val grants = ProGuestShareWire.grants(
                client.json("$path/${meeting.id}/guest-shares"),
                meeting,
                ApiClient.BASE_URL
            )
            guestAttempt.observe(grants)
            // A share is shown only if exactly one grant is active. Zero or several active grants
            // show none.
            shown = grants.singleOrNull { it.active }
        }
        check(valid())
        // If the meeting changed during the request, this throws instead of publishing shares for
        // the old meeting.
        check(meeting == null || mutable.value.meeting?.id == meeting.id)
        guestMutable.value = ProGuestShareState(
            meetingId = meeting?.id,
            capabilities = capabilities,
            share = shown
        )
    }

}
