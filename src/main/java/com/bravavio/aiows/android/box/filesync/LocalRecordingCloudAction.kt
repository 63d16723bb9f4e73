/*
 * Decides whether a local-only device recording already has a completed transcript card for its
 * owner, and drives the upload-for-transcription button. Both openFromHome and bind go through
 * completedHomeMeeting, which checks the row's preconditions and pending re-import intents, then
 * hands off to resolveHomeMeeting with lazily evaluated reads. A click goes through
 * refreshCloudChoice, then a selection is built, then requestConsent; publishIfCurrent rechecks
 * that selection against the database before authorizing it. Each path captures an
 * AccountEpochToken and checks it again after suspensions, so work started for one account does
 * nothing once the gate no longer accepts that token.
 */
package com.bravavio.aiows.android.box.filesync

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceFileManagerActivity
import com.bravavio.aiows.android.box.device.DeviceManagementActivity
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.dialog.FigActionSheet
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.NetworkManager
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.RecordingSourceFailure
import com.bravavio.aiows.android.db.dao.CardFileInfoEntityDao
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.trans.CloudRecordingAudioRepository
import com.bravavio.aiows.android.trans.CloudRecordingAudioResult
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviewPolicy
import com.bravavio.aiows.android.trans.view.AudioPlayV3Activity
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds no properties; all state lives in captured tokens, view tags and the stores and gates it
 * calls.
 */
object LocalRecordingCloudAction {

    /**
     * Opens one recording from Home. Rows without an owner play locally right
     * away; owned rows are resolved against the cloud under the captured
     * account token.
     */
    fun openFromHome(
        context: Context,
        lifecycle: LifecycleOwner,
        row: CardFileInfoEntity,
        displayedCard: CardVo? = null,
        isVisible: () -> Boolean,
    ): Job? {
        val gate = AccountEpochGates.get(context)
        val ownerFingerprint = row.ownerFingerprint
        // A row without an owner fingerprint cannot be matched to an account, so it opens the
        // local player at once, with no token or coroutine, and returns a null Job.
        if (ownerFingerprint.isNullOrBlank()) {
            context.startActivity(AudioPlayV3Activity.newInstance(context, row))
            return null
        }
        // If the gate gives no token for this owner, nothing opens and null is returned.
        val token = gate.capture(ownerFingerprint) ?: return null
        // The coroutine and the fallback player both work on this copy, taken at tap time.
        val snapshot = row.copy()
        return lifecycle.lifecycleScope.launch {
            val card = completedHomeMeeting(context, snapshot, displayedCard, token)
            // After the suspension, navigation is dropped if the account changed or the caller
            // reports the screen is no longer visible.
            if (!gate.isTokenValid(token) || !isVisible()) return@launch
            context.startActivity(
                if (card != null) {
                    RecordingDetailV3Activity.newInstance(context, cardId = card.card_id)
                } else {
                    AudioPlayV3Activity.newInstance(context, snapshot)
                },
            )
        }
    }

    /**
     * Returns null when the row lacks a device key, MAC or directory, when its cloud card was
     * deleted, when its source error is terminal, when a re-import intent is pending before or
     * after resolution, or when any non-cancellation exception occurs.
     */
    internal suspend fun completedHomeMeeting(
        context: Context,
        row: CardFileInfoEntity,
        displayedCard: CardVo?,
        owner: AccountEpochToken,
    ): CardVo? {
        // Only source device type 3 can carry an explicit re-import intent.
        suspend fun reimportPending(fileKey: String): Boolean {
            if (row.sourceDeviceType != 3) return false
            return withContext(Dispatchers.IO) {
                Mr20ExplicitReimports.hasCurrentIntent(context, owner.ownerFingerprint, fileKey)
            }
        }

        // Blank values count as missing here, as they do for the MAC and directory below.
        val deviceFileKey = row.deviceFileKey?.takeIf { it.isNotBlank() } ?: return null
        val deviceMac = row.deviceMac?.takeIf { it.isNotBlank() } ?: return null
        val deviceDir = row.deviceDir?.takeIf { it.isNotBlank() } ?: return null
        if (row.hasDeletedCloudCard || RecordingSourceFailure.isTerminal(row.recordingSourceErrorCode)) {
            return null
        }
        return try {
            // Checked before any network work, so a pending re-import costs no reads.
            if (reimportPending(deviceFileKey)) return null
            val cardId = row.cardId
            // Read once; it selects the offline cache-only branch in resolveHomeMeeting.
            val online = NetworkManager.isApiNetworkAvailable(context)
            // Each read is a lambda, so resolveHomeMeeting runs only the lookups its path needs.
            val reads = HomeMeetingReads(
                catalogHint = {
                    DeviceFileCatalogSnapshotStore.cardIdHint(context, deviceMac, deviceFileKey)
                },
                fileCardId = {
                    withContext(Dispatchers.IO) {
                        // Fetches the server status for this single row on IO and takes the card
                        // id mapped to its device file key.
                        remoteStates(deviceMac, listOf(row), owner)[deviceFileKey]?.cardId
                    }
                },
                cachedCard = { id -> CloudRecordingAudioRepository(context).cachedCard(id) },
                remoteCard = { id -> ApiClient.fetchCard(id, owner) },
            )
            val card = resolveHomeMeeting(deviceFileKey, cardId, displayedCard, owner, online, reads)
                ?: return null
            // The intent may have been recorded while the card was resolving.
            if (reimportPending(deviceFileKey)) null else card
        } catch (e: CancellationException) {
            // Cancellation is rethrown so lifecycle cancellation stops the coroutine instead of
            // being turned into a null result.
            throw e
        } catch (e: Exception) {
            // Every other failure counts as no card, so callers fall back to local behavior.
            null
        }
    }

    /**
     * Tries sources in order: the displayed card, then the linked or hinted id (from cache when
     * offline, otherwise from the server), then the server's file association. It returns the
     * first card that passes isCompletedHomeMeeting for the owner.
     */
    internal suspend fun resolveHomeMeeting(
        fileKey: String,
        linkedId: String?,
        displayedCard: CardVo?,
        owner: AccountEpochToken,
        online: Boolean,
        reads: HomeMeetingReads,
    ): CardVo? {
        // A blank linked id is treated as no link.
        val linked = linkedId?.takeIf { it.isNotBlank() }
        // The displayed card must point back to this file. Its expected id is the row's linked id
        // when there is one, so a displayed card whose id contradicts the row's link is rejected.
        if (displayedCard != null &&
            displayedCard.payload.links?.deviceFileKey == fileKey &&
            isCompletedHomeMeeting(displayedCard, linked ?: displayedCard.card_id, owner)
        ) {
            return displayedCard
        }
        // The catalog hint is consulted only when the row has no linked id.
        val hintedId = linked ?: reads.catalogHint()?.takeIf { it.isNotBlank() }
        // Offline, neither the server nor the file association is touched; only a cached card
        // whose id, owner, completion and file key all match is accepted.
        if (!online) {
            if (hintedId == null) return null
            val cached = reads.cachedCard(hintedId)
            return cached?.takeIf {
                isCompletedHomeMeeting(it, hintedId, owner) && it.payload.links?.deviceFileKey == fileKey
            }
        }
        // Fetch failures are swallowed here so the file-association read below can still settle
        // the result.
        val hintedCard = hintedId?.let { id ->
            try {
                reads.remoteCard(id)?.takeIf { isCompletedHomeMeeting(it, id, owner) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        }
        // The hinted card is returned early only if it links back to this file; otherwise
        // resolution continues.
        if (hintedCard?.payload?.links?.deviceFileKey == fileKey) return hintedCard
        // Without a hinted card id the file association read is time-bounded.
        val associated = if (hintedId != null) {
            reads.fileCardId()
        } else {
            // With no hint this read is the only evidence, so it is capped at 650 ms; a timeout
            // yields null and the method returns null.
            withTimeoutOrNull(650L) { reads.fileCardId() }
        }
        // Example: hint "A" and association "B" fetches and checks card B; association "A" returns
        // the already fetched hinted card, which may be null.
        val resolvedId = associated?.takeIf { it.isNotBlank() } ?: return null
        if (resolvedId == hintedId) return hintedCard
        // This final card is checked for id, owner and completion, not for its file-key link.
        return reads.remoteCard(resolvedId)?.takeIf { isCompletedHomeMeeting(it, resolvedId, owner) }
    }

    /**
     * True only when every condition holds: the ids match, user_id is non-blank and its
     * fingerprint equals the token's owner, the type is "transcript", meetingTaskStatus is 2 and
     * the transcription review is not waiting.
     */
    internal fun isCompletedHomeMeeting(card: CardVo, cardId: String, owner: AccountEpochToken): Boolean =
        card.card_id == cardId &&
            !card.user_id.isNullOrBlank() &&
            AccountEpochGates.fingerprintFor(card.user_id) == owner.ownerFingerprint &&
            card.type == "transcript" &&
            card.payload.temp?.meetingTaskStatus == 2 &&
            !LongRecordingReviewPolicy.isWaiting(card.payload.temp?.transcriptionReview?.state)

    /**
     * Always sets contentDescription, which the long-click sheet later reads back to recover the
     * label. An ImageView shows the open icon only for device_file_cloud_open and the upload icon
     * for every other label; a TextView shows the text; other views get only the description.
     */
    internal fun setActionLabel(button: View, textRes: Int) {
        button.contentDescription = button.context.getString(textRes)
        when (button) {
            is ImageView -> button.setImageResource(
                if (textRes == R.string.device_file_cloud_open) {
                    R.drawable.ic_recording_cloud_open
                } else {
                    R.drawable.ic_recording_cloud_upload
                }
            )
            is TextView -> button.setText(textRes)
        }
    }

    /**
     * Resets visibility, enabled state, label and listeners before anything else, so a reused view
     * keeps nothing from the row it showed before.
     */
    fun bind(button: View, row: CardFileInfoEntity?) {
        // Identifies this binding so stale callbacks from an earlier row do nothing.
        val bindTag = Any()
        button.setTag(R.id.local_cloud_action, bindTag)
        button.isEnabled = true
        // Only local-only rows show the button; a null row hides it.
        button.visibility = if (row?.isLocalOnly == true) View.VISIBLE else View.GONE
        setActionLabel(button, R.string.device_import_upload_transcribe)
        button.setOnClickListener(null)
        button.setOnLongClickListener(null)
        // A non-local or null row stops here with the button hidden and no listeners.
        val boundEntity = row?.takeIf { it.isLocalOnly }?.copy() ?: return

        // Label priority: a linked card id means open, then an existing cloud-processing audit
        // means continue, otherwise the default upload label.
        if (!boundEntity.cardId.isNullOrBlank()) {
            setActionLabel(button, R.string.device_file_cloud_open)
        } else if (boundEntity.hasCloudProcessingAudit()) {
            setActionLabel(button, R.string.playback_cloud_continue_upload)
        }

        val gate = AccountEpochGates.get(button.context)
        // Without an owner or a token the button is hidden, and no listeners are set.
        val owner = boundEntity.ownerFingerprint ?: run {
            button.visibility = View.GONE
            return
        }
        val token = gate.capture(owner) ?: run {
            button.visibility = View.GONE
            return
        }
        // Hides the button in the background once a completed card is found, but only if the token
        // is still valid and the view still carries this binding. With no lifecycle owner the
        // check is skipped and the button stays visible.
        button.findViewTreeLifecycleOwner()?.lifecycleScope?.launch {
            if (completedHomeMeeting(button.context, boundEntity, null, token) != null &&
                gate.isTokenValid(token) &&
                button.getTag(R.id.local_cloud_action) === bindTag
            ) {
                button.visibility = View.GONE
            }
        }

        // The same guards as the background check apply, plus the enabled flag that blocks repeat
        // taps while a run is in progress.
        button.setOnClickListener {
            val currentOwner = button.findViewTreeLifecycleOwner() ?: return@setOnClickListener
            val currentActivity = activity(button.context)
            if (currentActivity == null ||
                button.getTag(R.id.local_cloud_action) !== bindTag ||
                !gate.isTokenValid(token) || !button.isEnabled
            ) return@setOnClickListener
            // Disabled until the coroutine finishes, so a double tap cannot start two runs.
            button.isEnabled = false
            currentOwner.lifecycleScope.launch {
                try {
                    // A false result means refreshCloudChoice already navigated, showed a message
                    // or found the token stale.
                    if (!refreshCloudChoice(currentActivity, listOf(boundEntity), token)) return@launch
                    val selection = LocalRecordingCloudSelections.build(currentActivity, boundEntity, token)
                        ?: return@launch
                    requestConsent(currentActivity, currentOwner, button, selection, token)
                } finally {
                    // Re-enabled only if the view still carries this binding, so the state set by
                    // a newer bind is not overwritten.
                    if (button.getTag(R.id.local_cloud_action) === bindTag) {
                        button.isEnabled = true
                    }
                }
            }
        }

        // Returns false when the guards fail, so the long press is not consumed.
        button.setOnLongClickListener {
            val currentActivity = activity(button.context) ?: return@setOnLongClickListener false
            if (!gate.isTokenValid(token) || button.getTag(R.id.local_cloud_action) !== bindTag) {
                return@setOnLongClickListener false
            }
            FigActionSheet.show(
                currentActivity,
                titleRes = R.string.fig_action_sheet_more_title,
                actions = listOf(
                    FigActionSheet.Action(
                        labelRes = when (button.contentDescription?.toString()) {
                            // Maps the current description back to its string resource by
                            // comparing text; an unmatched description falls back to the upload
                            // label.
                            currentActivity.getString(R.string.device_file_cloud_open) -> {
                                R.string.device_file_cloud_open
                            }
                            currentActivity.getString(R.string.playback_cloud_continue_upload) -> {
                                R.string.playback_cloud_continue_upload
                            }
                            else -> R.string.device_import_upload_transcribe
                        },
                        iconRes = R.drawable.ic_recording_cloud_upload,
                        onClick = {
                            if (gate.isTokenValid(token) &&
                                button.getTag(R.id.local_cloud_action) === bindTag
                            ) {
                                // Runs the normal click path, so every click guard applies again.
                                button.performClick()
                            }
                        },
                    ),
                ),
            )
            true
        }
    }

    /**
     * Refreshes the remote state of rows from one device and decides whether the
     * upload can resume. Returns false when it navigated away, showed a message
     * or the token is no longer current.
     */
    internal suspend fun refreshCloudChoice(
        activity: Activity,
        rows: List<CardFileInfoEntity>,
        token: AccountEpochToken,
    ): Boolean {
        val gate = AccountEpochGates.get(activity)
        // An empty list or a stale token returns false with no message shown.
        if (rows.isEmpty() || !gate.isTokenValid(token)) {
            return false
        }
        // Every row must share the first row's MAC and have a file key and directory; a mixed
        // batch returns false silently.
        val deviceMac = rows.first().deviceMac ?: return false
        val sameDeviceFiles = rows.all {
            it.deviceMac == deviceMac &&
                !it.deviceFileKey.isNullOrBlank() && !it.deviceDir.isNullOrBlank()
        }
        if (!sameDeviceFiles) {
            return false
        }
        val remote = withContext(Dispatchers.IO) {
            remoteStates(deviceMac, rows, token)
        }
        if (!gate.isTokenValid(token)) {
            return false
        }
        // Saves the fetched states in DeviceFileCatalogSnapshotStore, the same store whose
        // cardIdHint supplies the Home catalog hint.
        DeviceFileCatalogSnapshotStore.writeRemoteStates(
            activity, deviceMac, remote, token,
        )
        if (!gate.isTokenValid(token)) {
            return false
        }
        val repository = CloudRecordingAudioRepository(activity)
        rows.forEach { row ->
            val state = row.deviceFileKey?.let { remote[it] }
            // The row's own card id takes precedence over the server's state.
            val remoteCard = row.cardId?.takeIf(String::isNotBlank)
                ?: state?.cardId?.takeIf(String::isNotBlank)
            // The token is checked again after each row's audio resolution, because each one
            // suspends.
            val resource = remoteCard?.let { repository.resolve(it, token) }
            if (!gate.isTokenValid(token)) {
                return false
            }
            // The first row with ready cloud audio opens its detail and ends the loop; later rows
            // are not examined.
            if (resource is CloudRecordingAudioResult.Ready) {
                activity.startActivity(
                    RecordingDetailV3Activity.newInstance(
                        activity, cardId = resource.resource.cardId,
                    ),
                )
                return false
            }
            // A row that cannot resume opens its card detail when an id is known, otherwise it
            // shows a no-audio toast; either way the method returns false.
            if (!LocalRecordingCloudSelections.canResumeFromState(
                    row = row,
                    state = state,
                    audio = resource,
                )
            ) {
                val detailCardId = remoteCard ?: row.cardId?.takeIf(String::isNotBlank)
                if (detailCardId != null) {
                    activity.startActivity(
                        RecordingDetailV3Activity.newInstance(activity, cardId = detailCardId),
                    )
                } else {
                    Toast.makeText(
                        activity,
                        R.string.playback_cloud_no_audio,
                        Toast.LENGTH_SHORT,
                    ).show()
                }
                return false
            }
        }
        // Reached only when every row can resume.
        return true
    }

    /**
     * Returns the latest deletion proof's id only for an accepted zero-byte end-marker loss whose
     * path, original index and account all verify; otherwise null.
     */
    internal suspend fun verifiedNoAudioProof(
        activity: Activity,
        row: CardFileInfoEntity,
        token: AccountEpochToken,
    ): String? {
        val coordinator = FileSyncCoordinator.getInstance(activity).deletionCoordinator
        val account = coordinator.currentAccount() ?: return null
        val deviceFileKey = row.deviceFileKey ?: return null
        val sourceType = row.sourceDeviceType ?: return null
        // The row and the deletion account must both belong to the token's owner
        // and the account to the token's generation.
        if (!row.isLocalOnly || row.ownerFingerprint != token.ownerFingerprint ||
            account.generation != token.generation ||
            account.ownerFingerprint != token.ownerFingerprint
        ) return null
        val proof = coordinator.persistence.latestProof(
            token.ownerFingerprint, sourceType, deviceFileKey,
        ) ?: return null
        return proof.id.takeIf {
            // A proof with no accepted loss counts as false.
            val terminalZeroByteLoss = proof.acceptedLoss?.let {
                it.valid && it.isEndMarkerCompletion && it.receivedBytes == 0L
            } ?: false
            // The proof id is returned only when all four checks pass; the coordinator's
            // verification runs last.
            terminalZeroByteLoss &&
                sameCanonicalAudioPath(row.audioFilePath, proof.localPath) &&
                coordinator.persistence.originalIndexMatchesNow(row.id, proof) &&
                coordinator.verifies(proof, account)
        }
    }

    /**
     * Unlike verifiedNoAudioProof, this does not require the row to be local-only and compares
     * only the account generation, not the account's owner.
     */
    internal suspend fun verifiedPhoneCopy(
        activity: Activity,
        row: CardFileInfoEntity,
        token: AccountEpochToken,
        expectedSize: Long?,
    ): Boolean {
        val coordinator = FileSyncCoordinator.getInstance(activity).deletionCoordinator
        val account = coordinator.currentAccount() ?: return false
        val deviceFileKey = row.deviceFileKey ?: return false
        val sourceType = row.sourceDeviceType ?: return false
        if (account.generation != token.generation || row.ownerFingerprint != token.ownerFingerprint) return false
        val proof = coordinator.persistence.latestProof(
            token.ownerFingerprint, sourceType, deviceFileKey,
        ) ?: return false
        // A null expected size skips the size check. Example: expected 1000 with a copy of 990
        // passes only when the loss is an end-marker completion.
        val sizeMatchesCompletion = expectedSize?.let {
            // An end-marker completion may legitimately differ from the expected size.
            proof.copySizeBytes == it || proof.acceptedLoss?.isEndMarkerCompletion == true
        } ?: true
        // The copy must be non-empty and stored at the canonical form of the row's audio path.
        return proof.copySizeBytes > 0L &&
            proof.localPath == row.audioFilePath?.let { File(it).canonicalPath } &&
            sizeMatchesCompletion && coordinator.verifies(proof, account)
    }

    internal fun publishIfCurrent(
        dao: CardFileInfoEntityDao,
        gate: AccountEpochGate,
        token: AccountEpochToken,
        selection: LocalRecordingCloudSelection,
        transaction: ((() -> Int) -> Int)? = null,
    ): Int {
        // A complete selection with the expected manifest and no no-audio proofs is published
        // directly, with no re-read.
        if (selection.missingPartCount == 0 &&
            selection.manifest == selection.expectedManifest &&
            selection.noAudioProofIds.isEmpty()
        ) {
            return publishIfCurrentPublish(dao, token, selection, gate)
        }
        // Any other selection needs a transaction runner; without one nothing is published and 0
        // is returned.
        if (transaction == null) return 0

        // Excluded and selected rows are re-read inside the transaction and must
        // still match the selection snapshot before publication.
        return transaction publish@{
            val expectedKeys = selection.expectedManifest?.segments.orEmpty()
                .mapTo(LinkedHashSet()) { it.deviceFileKey }
            val selectedKeys = selection.rows
                .mapNotNullTo(LinkedHashSet()) { it.deviceFileKey }
            // The excluded keys must be exactly the expected keys minus the selected ones.
            // Example: expected {a,b,c} with selected {a} requires excluded {b,c}.
            if (selection.excludedRows.keys != expectedKeys - selectedKeys) return@publish 0
            val excludedCurrent = selection.excludedRows.all { (key, expected) ->
                val currentId = dao.queryIdByDeviceFileKeyForAuthorization(key)
                val current = currentId?.let { dao.queryByIdForAuthorization(it) }
                // A null snapshot means the row must still be absent; otherwise it must still
                // exist, belong to the owner, be local-only, and keep the same identity and cloud
                // audit.
                if (expected == null) {
                    current == null
                } else {
                    current != null &&
                        current.ownerFingerprint == token.ownerFingerprint &&
                        current.isLocalOnly &&
                        LocalRecordingCloudSelections.sameIdentity(current, expected) &&
                        LocalRecordingCloudSelections.sameCloudAudit(current, expected)
                }
            }
            if (!excludedCurrent) return@publish 0
            // A selected row that is missing, no longer local-only, or whose audit changed fails
            // the whole publication.
            val selectedCurrent = selection.rows.all { row ->
                dao.queryByIdForAuthorization(row.id)?.let {
                    it.isLocalOnly && LocalRecordingCloudSelections.sameCloudAudit(it, row)
                } == true
            }
            if (!selectedCurrent) return@publish 0
            // Publishes inside the same transaction that just validated the rows.
            publishIfCurrentPublish(dao, token, selection, gate)
        }
    }

    /**
     * The DAO's commit runs only if the gate accepts the token at commit time and consent is still
     * accepted; the DAO's integer result is returned.
     */
    private fun publishIfCurrentPublish(
        dao: CardFileInfoEntityDao,
        token: AccountEpochToken,
        selection: LocalRecordingCloudSelection,
        gate: AccountEpochGate,
    ): Int = dao.authorizeLocalRecordingCloudSelection(
        token.ownerFingerprint, selection.rows, selection.individualImport,
    ) { commit ->
        gate.commitIfCurrent(token) {
            // Consent is checked again at commit time.
            if (AiConsentGate.isAccepted()) commit()
        }
    }

    internal fun session(
        context: Context,
        row: CardFileInfoEntity,
        token: AccountEpochToken,
    ): Mr20SessionStore.Entry? {
        // Only device type 3 has sessions. The key comes from the recording id, or the file name
        // when it is null, and an unparseable name gives null.
        if (row.sourceDeviceType != 3) return null
        val deviceMac = row.deviceMac ?: return null
        val sessionKey = Mr20SessionFile.parse(row.recordingId ?: row.fileName)?.sessionKey
            ?: return null
        return Mr20SessionStore.read(context, token.ownerFingerprint, deviceMac, sessionKey)
    }

    /**
     * Whether any journaled sync batch of this owner lists the row's device
     * file as a session segment. Rows without a device file key count as known.
     */
    internal fun knownSessionSource(
        context: Context,
        row: CardFileInfoEntity,
        token: AccountEpochToken,
    ): Boolean {
        // Other device types return false; a type-3 row with no file key returns true.
        if (row.sourceDeviceType != 3) return false
        val deviceFileKey = row.deviceFileKey ?: return true
        // Scoped by owner and the API base URL, so batches journaled against another server are
        // not consulted.
        val scope = Mr20SyncBatchScope(token.ownerFingerprint, ApiClient.BASE_URL)
        val store = Mr20SyncBatchStore(context)
        val journal = Mr20SyncBatchJournal(store)
        // Scans every record of every selection file, stopping at the first segment that matches.
        return store.selectionFiles(scope).any { file ->
            journal.records(scope, store.selectionId(scope, file)).any { record ->
                record.source.manifests.values.any { request ->
                    request.segments.any { it.deviceFileKey == deviceFileKey }
                }
            }
        }
    }

    internal fun requestConsent(
        activity: Activity,
        lifecycle: LifecycleOwner,
        button: View,
        selection: LocalRecordingCloudSelection,
        token: AccountEpochToken,
    ) {
        val gate = AccountEpochGates.get(activity)
        // Does nothing when the token is stale or the activity is finishing or destroyed.
        if (!gate.isTokenValid(token) || activity.isFinishing || activity.isDestroyed) {
            return
        }
        // The consent dialog is dismissed when the lifecycle is destroyed. Acceptance checks the
        // token again before starting the load in the lifecycle scope.
        retain(
            lifecycle,
            AiConsentGate.ensureAccepted(
                activity,
                onAccepted = {
                    if (gate.isTokenValid(token)) {
                        lifecycle.lifecycleScope.launch {
                            requestConsentLoad(button, activity, selection, token, lifecycle, gate)
                        }
                    }
                },
            ),
        )
    }

    internal fun showBlocked(
        activity: Activity,
        lifecycle: LifecycleOwner,
        entity: CardFileInfoEntity,
        token: AccountEpochToken,
        reason: LocalRecordingCloudSelectionBlock,
    ) {
        // The when is exhaustive, so each block reason has exactly one message.
        val actionRes = when (reason) {
            LocalRecordingCloudSelectionBlock.SESSION_NOT_ENDED -> R.string.device_import_session_end_first
            LocalRecordingCloudSelectionBlock.IDENTITY_CHANGED -> R.string.device_import_scope_changed
            LocalRecordingCloudSelectionBlock.INCOMPLETE_IMPORT -> R.string.device_import_session_import_first
            LocalRecordingCloudSelectionBlock.NO_RECEIVED_AUDIO -> R.string.playback_cloud_no_audio
        }
        retain(
            lifecycle,
            FigDialog.Builder(activity)
            .setTitle(R.string.device_import_upload_transcribe)
            .setMessage(actionRes)
            .setPrimaryAction(R.string.bond_cloud_open_recordings, onClick = {
                val context = activity
                if (AccountEpochGates.get(context).isTokenValid(token)) {
                    // Opens the file manager only when the active device matches the row's type
                    // and MAC, ignoring case; any other device opens device management.
                    val activeDevice = BleDeviceManager.getInstance(context).activeDeviceRef.value
                    val activeMatches = activeDevice != null &&
                        activeDevice.type.apiValue == entity.sourceDeviceType &&
                        activeDevice.mac.equals(entity.deviceMac, ignoreCase = true)
                    val intent = if (activeMatches) {
                        Intent(context, DeviceFileManagerActivity::class.java)
                    } else {
                        Intent(context, DeviceManagementActivity::class.java)
                    }
                    activity.startActivity(intent)
                }
            })
            .setSecondaryAction(R.string.cancel)
            .show(),
        )
    }

    /**
     * A null dialog is ignored; otherwise the dialog is dismissed when the owner is destroyed.
     */
    internal fun retain(owner: LifecycleOwner, dialog: FigDialog?) {
        if (dialog == null) return
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                dialog.dismiss()
            }
        })
    }

    /**
     * Follows the chain of ContextWrapper base contexts until it reaches an Activity; an
     * application context yields null.
     */
    private fun activity(context: Context): Activity? = when (context) {
        is Activity -> context
        is ContextWrapper -> activity(context.baseContext)
        else -> null
    }

    /** The reads [resolveHomeMeeting] consults while resolving a Home meeting card. */
    /** The remote states of [rows]' device files, read from the server for [owner]'s account. */
    private suspend fun remoteStates(
        deviceMac: String,
        rows: List<CardFileInfoEntity>,
        owner: AccountEpochToken,
    ): Map<String, DeviceFileRemoteState> = DeviceFileRemoteStatusRepository.fetchStatuses(
        deviceMac,
        rows.mapNotNull { row ->
            val dir = row.deviceDir ?: return@mapNotNull null
            // Rows without a directory are skipped; the id is the recording id, or the file name
            // without ".mp3".
            DeviceFileSyncManager.DeviceFile(dir, row.recordingId ?: row.fileName.removeSuffix(".mp3"), row.duration)
        },
        accountEpoch = owner,
    )

    /**
     * The four lookups as suspend lambdas. resolveHomeMeeting calls catalogHint, fileCardId and
     * cachedCard at most once each, and remoteCard at most twice.
     */
    class HomeMeetingReads(
        val catalogHint: suspend () -> String?,
        val fileCardId: suspend () -> String?,
        val cachedCard: suspend (String) -> CardVo?,
        val remoteCard: suspend (String) -> CardVo?,
    )
}
