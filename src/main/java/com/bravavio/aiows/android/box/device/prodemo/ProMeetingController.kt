package com.bravavio.aiows.android.box.device.prodemo

import android.app.Application
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.device.cellular.CellularUploadTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class ProMeetingController(
    private val target: CellularUploadTarget,
    private val ownerAccess: ProMeetingOwnerAccess,
    initialMeetingId: String? = null,
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
    private val client: ProLiveClient =
        ProLiveClient(
            { ProAccountLiveTransport { ownerAccess } },
            { ProAccountIdempotency(ownerAccess) },
        ),
    private val journal: ProPrepareJournal = ProPrepareJournal.None,
) : ProGuestShareActions {
    private val mutable = MutableStateFlow(ProMeetingState())
    internal val state: StateFlow<ProMeetingState> = mutable.asStateFlow()

    // the account owner supplies the prepare journal; other owners fall back to the none journal.
    constructor(
        app: Application,
        target: CellularUploadTarget,
        initialMeetingId: String? = null,
    ) : this(target, initialMeetingId, AccountProMeetingOwner(app, target))

    // The owner is built once and shared, so the access checks and the journal come from the same
    // account owner.
    private constructor(
        target: CellularUploadTarget,
        initialMeetingId: String?,
        owner: AccountProMeetingOwner,
    ) : this(target, owner, initialMeetingId, journal = owner.journal())

    private val guestMutable = MutableStateFlow(ProGuestShareState())
    override val guestShares: StateFlow<ProGuestShareState> = guestMutable.asStateFlow()
    private val path: String = "/v3/devices/${target.deviceId}/meetings"
    private var poll: Job? = null
    private var action: Job? = null
    private var guestAction: Job? = null
    private var recoveryPoll: Job? = null
    private var generation = 0L
    private var closed = false
    private var capabilitiesRead = false
    private var selectionRevision = 0L
    // Ids go through the uuid parser up front, so a malformed handed-in id fails at construction
    // rather than during polling.
    private var restoreId: String? = initialMeetingId?.let(ProLiveWire::uuid)
    private val guestAttempt = ProGuestShareAttempt()
    private var prepareRecovery: PrepareRecoveryIntent? = null
    private var followPrepare: PrepareRecoveryIntent? = null
    // set when the journal could not be read; keeps the action disabled on restore.
    private var journalReadFailed = false

    // A journal entry is trusted only if its mode is "stream" and its language pair is valid; any
    // read or check failure leaves no recovery intent and disables the action until the journal
    // reads cleanly.
    init {
        if (valid()) {
            try {
                val entry = journal.read()
                if (entry != null) {
                    check(entry.mode == "stream" && ProTranslationLanguages.valid(entry.source, entry.target))
                    val intent = PrepareRecoveryIntent(
                        ProLiveWire.uuid(entry.requestId),
                        entry.mode,
                        entry.target,
                        entry.meetingId?.let(ProLiveWire::uuid),
                        entry.source,
                    ).apply { submitted = true }
                    prepareRecovery = intent
                    // only follow the journaled prepare when no meeting id was handed in
                    followPrepare = intent.takeIf { initialMeetingId == null }
                    mutable.value = mutable.value.copy(
                        translationSelected = entry.target != null,
                        translationSource = entry.source,
                        translationTarget = entry.target ?: "en",
                    )
                }
            } catch (e: Exception) {
                journalReadFailed = true
            }
            updatePrepareFlags()
        }
    }

    // Both the closed flag and the owner's access gate every start, including the journal read in
    // init.
    private fun valid(): Boolean = !closed && ownerAccess.valid()

    fun restore(id: String) {
        // Stopping first cancels the running jobs before the restore id changes, so no old poll
        // writes into the new state.
        stop()
        // An explicit restore replaces any journaled prepare the controller was following.
        followPrepare = null
        restoreId = ProLiveWire.uuid(id)
        // Only a prepare that never produced a meeting id and is not marked unavailable can still
        // be in flight; it overrides the shown translation choice and disables the action.
        val pending = prepareRecovery?.takeIf { it.meetingId == null && !it.unavailable }
        mutable.value = ProMeetingState(
            status = R.string.pro_flow_restoring,
            translationSelected =
                if (pending != null) pending.translationTarget != null
                else mutable.value.translationSelected,
            translationSource =
                if (pending != null) pending.translationSource else mutable.value.translationSource,
            translationTarget =
                if (pending != null) pending.translationTarget ?: "en"
                else mutable.value.translationTarget,
            actionDisabled = journalReadFailed || pending != null,
        )
        start()
    }

}
