/*
 * Assembles an ordered list of named cleanup steps for an account boundary, where each step wraps
 * a suspend lambda that is bound to the application context and, where needed, to the previous
 * user id or to owner fingerprints. forProfile first builds a coordinated prefix of timed steps.
 * These quiesce feedback state, device binding (switch only), audio uploads, box recovery and BLE
 * file sync, then stop the file-sync service and the BLE connection. It then appends steps that
 * clear local stores, followed by optional journal-retirement steps and, for account deletion
 * only, owner-scoped and user-scoped steps. The private factory methods only capture their
 * arguments, so nothing runs until a caller invokes each step's execute, and list position is the
 * only ordering this object supplies.
 */
package com.bravavio.aiows.android.auth

import android.content.Context
import com.bravavio.aiows.android.box.device.clock.DeviceClockReporter
import com.bravavio.aiows.android.box.device.clock.DeviceClockStore
import com.bravavio.aiows.android.box.filesync.CandidatePartialCleaner
import com.bravavio.aiows.android.box.filesync.Mr20SyncBatches
import com.bravavio.aiows.android.box.filesync.Mr20TimeCorrectionReporter
import com.bravavio.aiows.android.home.multiselect.HomeDeleteJournalRetirements

/**
 * Builds ordered cleanup step lists for account boundaries.
 */
object AccountCleanupSteps {

    /**
     * Selects which optional steps forProfile adds. SWITCH alone can add device_binding_stop, and
     * ACCOUNT_DELETION alone adds the tail of owner- and user-scoped steps. The value is also
     * passed into the speaker_suggestions step, which is the only step lambda that receives the
     * profile.
     */
    enum class Profile {
        SWITCH,
        ACCOUNT_DELETION,
    }

    // Per-step wait budgets for the long-running steps.
    private const val BLE_SYNC_TIMEOUT_MS = 20_000L
    /**
     * If the coordinated steps are waited on one after another, their budgets add up. For a switch
     * with a non-blank previous user that is 5,000 + 3,000 + 5,000 + 5,000 + 20,000 + 10,000 +
     * 8,000 = 56,000 ms, and it is 53,000 ms when device_binding_stop is skipped.
     */
    private const val BLE_DISCONNECT_TIMEOUT_MS = 8_000L

    /**
     * Internal rather than private, so it is visible across the module. At 18,000 ms it sits 2,000
     * ms below the 20,000 ms budget given to ble_file_sync_quiesce.
     */
    internal const val BLE_SYNC_SETTLE_WAIT_MS = 18_000L
    private const val AUDIO_WORK_TIMEOUT_MS = 5_000L
    private const val BOX_WORK_TIMEOUT_MS = 5_000L
    private const val FILE_SYNC_SERVICE_TIMEOUT_MS = 10_000L
    private const val DEVICE_BINDING_TIMEOUT_MS = 3_000L

    /**
     * Returns a fresh list on each call, with the coordinated steps first and the data-clearing
     * steps after them in the exact order written. The recordingCleanupOwners default holds one
     * fingerprint of previousUserId when that id is non-blank, and is empty otherwise. For
     * example, a previousUserId of "" or null yields an empty set, so an ACCOUNT_DELETION list
     * gets recording_owner_scope instead of the three owner-scoped clearing steps. When
     * journalRetirements is left null, no journal steps are added.
     */
    fun forProfile(
        context: Context,
        profile: Profile,
        previousUserId: String?,
        recordingCleanupOwners: Set<String> = previousUserId
            ?.takeIf { it.isNotBlank() }
            ?.let { setOf(AccountEpochGates.fingerprintFor(it)) }
            ?: emptySet(),
        journalRetirements: HomeDeleteJournalRetirements? = null,
    ): List<CleanupStep> {
        // Every step lambda below captures this application context rather than the caller's
        // context. The lambdas can therefore be kept and run later without holding on to an
        // activity-scoped context.
        val appCtx = context.applicationContext
        // A single 5,000 ms budget shared by the feedback, audio upload and box recovery quiesce
        // steps. Steps with their own needs use the named constants instead.
        val quiesceTimeout = 5_000L
        // Built as a mutable list so that the switch-only step can be inserted right after
        // feedback_attachments and before the audio, box and BLE steps.
        val coordinatedSteps = mutableListOf(
            CleanupStep(
                "feedback_attachments",
                blocking = true,
                timeoutMs = quiesceTimeout,
                execute = feedbackAttachmentsStep(appCtx),
            ),
        )
        // device_binding_stop is added only for SWITCH, and only when previousUserId is non-null
        // and not blank. In every other case the coordinated prefix has six steps instead of
        // seven.
        if (profile == Profile.SWITCH) {
            previousUserId?.takeIf { it.isNotBlank() }?.let {
                coordinatedSteps += CleanupStep(
                    "device_binding_stop",
                    blocking = true,
                    timeoutMs = DEVICE_BINDING_TIMEOUT_MS,
                    execute = deviceBindingStopStep(appCtx, it),
                )
            }
        }
        // The audio upload and box recovery quiesce steps come before any BLE step in the list,
        // each with the shared 5,000 ms budget.
        coordinatedSteps += CleanupStep(
            "audio_upload_quiesce",
            blocking = true,
            timeoutMs = quiesceTimeout,
            execute = audioUploadQuiesceStep(appCtx),
        )
        coordinatedSteps += CleanupStep(
            "box_recovery_quiesce",
            blocking = true,
            timeoutMs = quiesceTimeout,
            execute = boxRecoveryQuiesceStep(appCtx),
        )
        // This step gets the longest budget in the file, 20,000 ms. It is placed ahead of
        // file_sync_service_stop and ble_disconnect, so in list order file sync is quiesced before
        // its service is stopped and the connection is dropped.
        coordinatedSteps += CleanupStep(
            "ble_file_sync_quiesce",
            blocking = true,
            timeoutMs = BLE_SYNC_TIMEOUT_MS,
            execute = bleFileSyncQuiesceStep(appCtx),
        )
        coordinatedSteps += CleanupStep(
            "file_sync_service_stop",
            blocking = true,
            timeoutMs = FILE_SYNC_SERVICE_TIMEOUT_MS,
            execute = fileSyncServiceStopStep(appCtx),
        )
        coordinatedSteps += CleanupStep(
            "ble_disconnect",
            blocking = true,
            timeoutMs = BLE_DISCONNECT_TIMEOUT_MS,
            execute = bleDisconnectStep(appCtx),
        )

        // Concatenation produces a new list in which all coordinated steps precede every step
        // built here. Reordering across the two groups would need changes in both places.
        return coordinatedSteps + buildList {
            // The first step after the coordinated prefix. It is non-blocking and passes no
            // timeoutMs, so whatever default CleanupStep defines applies to it.
            add(
                CleanupStep(
                    "partial_candidates",
                    blocking = false,
                    execute = { CandidatePartialCleaner.purgeOnLogout(appCtx) },
                )
            )
            // Quiesce in-flight reports before their stored state is cleared below.
            add(
                CleanupStep(
                    "device_clock_quiesce",
                    blocking = true,
                    timeoutMs = 2_000L,
                    execute = { DeviceClockReporter.quiesceExisting() },
                )
            )
            // The three reporter quiesce steps each get 2,000 ms. All of them sit ahead of
            // device_clock_metadata, so every reporter is quiesced before the clock store is
            // cleared.
            add(
                CleanupStep(
                    "mr20_time_correction_quiesce",
                    blocking = true,
                    timeoutMs = 2_000L,
                    execute = { Mr20TimeCorrectionReporter.quiesceExisting() },
                )
            )
            add(
                CleanupStep(
                    "mr20_sync_batches_quiesce",
                    blocking = true,
                    timeoutMs = 2_000L,
                    execute = { Mr20SyncBatches.quiesceExisting() },
                )
            )
            // No timeoutMs is given here. The store instance is looked up through get(appCtx) only
            // when the step runs, not when the list is built.
            add(
                CleanupStep(
                    "device_clock_metadata",
                    blocking = true,
                    execute = { DeviceClockStore.get(appCtx).clearAll() },
                )
            )
            // Added for every profile, not only deletion. It receives the same owner set that the
            // deletion-only steps use, plus the raw previousUserId, which may be null or blank.
            add(
                CleanupStep(
                    "reimport_deletion_outbox",
                    blocking = true,
                    execute = reimportDeletionOutboxStep(
                        recordingCleanupOwners = recordingCleanupOwners,
                        appContext = appCtx,
                        previousUserId = previousUserId,
                    ),
                )
            )
            add(
                CleanupStep(
                    "mr20_session_metadata",
                    blocking = true,
                    execute = mr20SessionMetadataStep(appCtx),
                )
            )
            // The app database step is followed by the ledger card, trusted prefix and import task
            // steps, all blocking with no explicit timeout.
            add(
                CleanupStep(
                    "app_database",
                    blocking = true,
                    execute = appDatabaseStep(appCtx),
                )
            )
            add(
                CleanupStep(
                    "ledger_card",
                    blocking = true,
                    execute = ledgerCardStep(appCtx),
                )
            )
            add(
                CleanupStep(
                    "trusted_prefix",
                    blocking = true,
                    execute = trustedPrefixStep(),
                )
            )
            // Like the other steps, this one is passed the application context rather than the
            // caller's context.
            add(
                CleanupStep(
                    "import_task",
                    blocking = true,
                    execute = importTaskStep(appCtx),
                )
            )

            // Starts a run of non-blocking steps whose factories take no context.
            // deviceCatalogSnapshotStep and boxFailureCountsStep, later in the run, are the
            // exceptions that do take appCtx.
            add(
                CleanupStep(
                    "synced_device_files",
                    blocking = false,
                    execute = syncedDeviceFilesStep(),
                )
            )
            add(
                CleanupStep(
                    "device_last_sync",
                    blocking = false,
                    execute = deviceLastSyncStep(),
                )
            )
            add(
                CleanupStep(
                    "dismissed_device_files",
                    blocking = false,
                    execute = dismissedDeviceFilesStep(),
                )
            )
            add(
                CleanupStep(
                    "directory_cursor",
                    blocking = false,
                    execute = directoryCursorStep(),
                )
            )
            add(
                CleanupStep(
                    "directory_count",
                    blocking = false,
                    execute = directoryCountStep(),
                )
            )
            add(
                CleanupStep(
                    "review_count",
                    blocking = false,
                    execute = reviewCountStep(),
                )
            )
            add(
                CleanupStep(
                    "remote_handled_files",
                    blocking = false,
                    execute = remoteHandledFilesStep(),
                )
            )
            add(
                CleanupStep(
                    "voiceprint_prefs",
                    blocking = false,
                    execute = voiceprintPrefsStep(),
                )
            )
            add(
                CleanupStep(
                    "device_catalog_snapshot",
                    blocking = false,
                    execute = deviceCatalogSnapshotStep(appCtx),
                )
            )
            add(
                CleanupStep(
                    "box_failure_counts",
                    blocking = false,
                    execute = boxFailureCountsStep(appCtx),
                )
            )
            // Chat messages are listed before conversations, and both come before the translation
            // cache and the chat channel steps.
            add(
                CleanupStep(
                    "chat_messages",
                    blocking = true,
                    execute = chatMessagesStep(appCtx),
                )
            )
            add(
                CleanupStep(
                    "chat_conversations",
                    blocking = true,
                    execute = chatConversationsStep(appCtx),
                )
            )
            add(
                CleanupStep(
                    "trans_cache",
                    blocking = true,
                    execute = transCacheStep(appCtx),
                )
            )
            add(
                CleanupStep(
                    "chat_channel",
                    blocking = true,
                    execute = chatChannelStep(),
                )
            )
            add(
                CleanupStep(
                    "about_you",
                    blocking = true,
                    execute = aboutYouStep(),
                )
            )
            // This is the only step whose lambda receives the profile, so clearFrequentSpeakers
            // can act differently for a switch than for a deletion.
            add(
                CleanupStep(
                    "speaker_suggestions",
                    blocking = true,
                    execute = speakerSuggestionsStep(appCtx, profile),
                )
            )
            add(
                CleanupStep(
                    "quota_reset_date",
                    blocking = true,
                    execute = quotaResetDateStep(appCtx),
                )
            )
            add(
                CleanupStep(
                    "sample_card_mask",
                    blocking = false,
                    execute = sampleCardMaskStep(),
                )
            )
            // The upload queue is listed before upload checkpoints, and both are blocking.
            add(
                CleanupStep(
                    "upload_queue",
                    blocking = true,
                    execute = uploadQueueStep(appCtx),
                )
            )
            add(
                CleanupStep(
                    "upload_checkpoints",
                    blocking = true,
                    execute = uploadCheckpointsStep(appCtx),
                )
            )
            add(
                CleanupStep(
                    "telemetry_queue",
                    blocking = true,
                    execute = telemetryQueueStep(),
                )
            )
            add(
                CleanupStep(
                    "telemetry_flow_ids",
                    blocking = false,
                    execute = telemetryFlowIdsStep(),
                )
            )
            add(
                CleanupStep(
                    "transcribe_languages",
                    blocking = false,
                    execute = transcribeLanguagesStep(),
                )
            )
            // Device keys are cleared before the paired device record, and both come after the
            // telemetry and transcribe-language steps.
            add(
                CleanupStep(
                    "device_keys",
                    blocking = true,
                    execute = deviceKeysStep(appCtx),
                )
            )
            add(
                CleanupStep(
                    "paired_device",
                    blocking = true,
                    execute = pairedDeviceStep(appCtx),
                )
            )
            // No journal steps are added when journalRetirements is null. Otherwise two
            // independent checks apply, so zero, one or both steps can be added. For example,
            // tickets [a] together with scopeUnresolved=true adds home_delete_journal followed by
            // home_delete_journal_scope.
            journalRetirements?.let { retirement ->
                if (retirement.tickets.isNotEmpty()) {
                    add(
                        CleanupStep(
                            "home_delete_journal",
                            blocking = true,
                            execute = homeDeleteJournalStep(appCtx, retirement),
                        )
                    )
                }
                // When the scope is unresolved, the added step's lambda always throws through
                // error(). It is marked non-blocking.
                if (retirement.scopeUnresolved) {
                    add(
                        CleanupStep(
                            "home_delete_journal_scope",
                            blocking = false,
                            execute = homeDeleteJournalScopeStep(),
                        )
                    )
                }
            }

            // Everything from here to the end of the list exists only for ACCOUNT_DELETION. A
            // SWITCH list ends with the journal steps, or with paired_device when no journal steps
            // were added.
            if (profile == Profile.ACCOUNT_DELETION) {
                // An empty owner set produces a single non-blocking recording_owner_scope step in
                // place of the three owner-scoped clears. A non-empty set, such as the default
                // one-fingerprint set, produces mr20_sync_batches, pending_phone_cards and
                // long_recording_reviews in that order.
                if (recordingCleanupOwners.isEmpty()) {
                    add(
                        CleanupStep(
                            "recording_owner_scope",
                            blocking = false,
                            execute = recordingOwnerScopeStep(appCtx),
                        )
                    )
                } else {
                    add(
                        CleanupStep(
                            "mr20_sync_batches",
                            blocking = true,
                            execute = mr20SyncBatchesStep(
                                recordingCleanupOwners = recordingCleanupOwners,
                                appContext = appCtx,
                            ),
                        )
                    )
                    add(
                        CleanupStep(
                            "pending_phone_cards",
                            blocking = true,
                            execute = pendingPhoneCardsStep(
                                recordingCleanupOwners = recordingCleanupOwners,
                                appContext = appCtx,
                            ),
                        )
                    )
                    add(
                        CleanupStep(
                            "long_recording_reviews",
                            blocking = true,
                            execute = longRecordingReviewsStep(
                                recordingCleanupOwners = recordingCleanupOwners,
                                appContext = appCtx,
                            ),
                        )
                    )
                }
                // Added regardless of previousUserId. The lambdas built by
                // accountReadGuideSyncStep and deviceAutoImportPreferencesStep do nothing when the
                // id is null, but a blank id is still passed through to them.
                add(
                    CleanupStep(
                        "account_read_guide_sync",
                        blocking = true,
                        execute = accountReadGuideSyncStep(appCtx, previousUserId),
                    )
                )
                add(
                    CleanupStep(
                        "device_auto_import_preferences",
                        blocking = true,
                        execute = deviceAutoImportPreferencesStep(previousUserId),
                    )
                )
                // These six steps need a non-blank previousUserId. A null or blank id skips all of
                // them, while the analysis and local audio asset steps below are still added.
                previousUserId?.takeIf { it.isNotBlank() }?.let { profileUserId ->
                    add(
                        CleanupStep(
                            "meeting_translation",
                            blocking = true,
                            execute = meetingTranslationStep(appCtx, profileUserId),
                        )
                    )
                    add(
                        CleanupStep(
                            "pro_prepare_journal",
                            blocking = true,
                            execute = proPrepareJournalStep(appCtx, profileUserId),
                        )
                    )
                    add(
                        CleanupStep(
                            "new_customer_gift",
                            blocking = true,
                            execute = newCustomerGiftStep(appCtx, profileUserId),
                        )
                    )
                    add(
                        CleanupStep(
                            "pro_demo_import_pause",
                            blocking = false,
                            execute = proDemoImportPauseStep(appCtx, profileUserId),
                        )
                    )
                    add(
                        CleanupStep(
                            "home_guide_state",
                            blocking = false,
                            execute = homeGuideStateStep(profileUserId),
                        )
                    )
                    add(
                        CleanupStep(
                            "home_unread_baseline",
                            blocking = false,
                            execute = homeUnreadBaselineStep(appCtx, profileUserId),
                        )
                    )
                }
                // The analysis templates step and the local audio assets step are the last two
                // entries of a deletion list, and both are blocking.
                add(
                    CleanupStep(
                        "analysis_local_state",
                        blocking = true,
                        execute = analysisLocalStateStep(appCtx),
                    )
                )
                // localAudioAssetsStep receives the owner set even when it is empty, which is the
                // same case that added recording_owner_scope above.
                add(
                    CleanupStep(
                        "local_audio_assets",
                        blocking = true,
                        execute = localAudioAssetsStep(recordingCleanupOwners, appCtx),
                    )
                )
            }
        }
    }

    /**
     * Each factory below captures its arguments into a suspend lambda and returns it, so calling a
     * factory performs no cleanup.
     */
    private fun feedbackAttachmentsStep(appContext: Context): suspend () -> Unit = { clearFeedbackState(appContext) }

    private fun deviceBindingStopStep(appContext: Context, previousUserId: String): suspend () -> Unit =
        { notifyDeviceBindingAccountSwitch(appContext, previousUserId) }

    /**
     * The lambda constructs a new QuiesceAudioUploads each time it is invoked and then calls that
     * instance. No instance is shared between runs or between lists.
     */
    private fun audioUploadQuiesceStep(appContext: Context): suspend () -> Unit = { QuiesceAudioUploads(appContext)() }

    private fun boxRecoveryQuiesceStep(appContext: Context): suspend () -> Unit = { cancelBoxRecovery(appContext) }

    private fun bleFileSyncQuiesceStep(appContext: Context): suspend () -> Unit = { quiesceBleFileSync(appContext) }

    private fun fileSyncServiceStopStep(appContext: Context): suspend () -> Unit = { stopFileSyncService(appContext) }

    private fun bleDisconnectStep(appContext: Context): suspend () -> Unit = { quiesceBleConnection(appContext) }

    private fun reimportDeletionOutboxStep(
        recordingCleanupOwners: Set<String>,
        appContext: Context,
        previousUserId: String?,
    ): suspend () -> Unit = { minimizeRecordingCleanupOwners(recordingCleanupOwners, appContext, previousUserId) }

    private fun mr20SessionMetadataStep(appContext: Context): suspend () -> Unit = { clearSessionStore(appContext) }

    private fun appDatabaseStep(appContext: Context): suspend () -> Unit = { clearAppDatabaseUserData(appContext) }

    private fun ledgerCardStep(appContext: Context): suspend () -> Unit = { clearCardFileInfo(appContext) }

    private fun trustedPrefixStep(): suspend () -> Unit = { clearTrustedPrefix() }

    private fun importTaskStep(context: Context): suspend () -> Unit = { clearImportTasks(context) }

    private fun syncedDeviceFilesStep(): suspend () -> Unit = { clearSyncedDeviceFiles() }

    private fun deviceLastSyncStep(): suspend () -> Unit = { clearDeviceLastSync() }

    private fun dismissedDeviceFilesStep(): suspend () -> Unit = { clearDismissedDeviceFiles() }

    private fun directoryCursorStep(): suspend () -> Unit = { clearDeviceFileDirectoryCursor() }

    private fun directoryCountStep(): suspend () -> Unit = { clearDeviceFileDirectoryCount() }

    private fun reviewCountStep(): suspend () -> Unit = { clearDeviceFileReviewCount() }

    private fun remoteHandledFilesStep(): suspend () -> Unit = { clearRemoteHandledFileCache() }

    private fun voiceprintPrefsStep(): suspend () -> Unit = { clearVoiceprintState() }

    private fun deviceCatalogSnapshotStep(appContext: Context): suspend () -> Unit = { clearDeviceFileCatalogSnapshots(appContext) }

    private fun boxFailureCountsStep(appContext: Context): suspend () -> Unit = { clearBoxUploadFailureCounts(appContext) }

    private fun chatMessagesStep(appContext: Context): suspend () -> Unit = { clearChatMessages(appContext) }

    private fun chatConversationsStep(appContext: Context): suspend () -> Unit = { clearConversations(appContext) }

    private fun transCacheStep(appContext: Context): suspend () -> Unit = { clearTransDatabaseCache(appContext) }

    private fun chatChannelStep(): suspend () -> Unit = { clearChatChannels() }

    private fun aboutYouStep(): suspend () -> Unit = { clearProfileLanguageAndAboutYouCaches() }

    private fun speakerSuggestionsStep(appContext: Context, profile: Profile): suspend () -> Unit =
        { clearFrequentSpeakers(appContext, profile) }

    private fun quotaResetDateStep(appContext: Context): suspend () -> Unit = { clearQuotaResetDate(appContext) }

    private fun sampleCardMaskStep(): suspend () -> Unit = { clearSampleCardsDeletedMask() }

    private fun uploadQueueStep(appContext: Context): suspend () -> Unit = { clearAudioUploadQueue(appContext) }

    private fun uploadCheckpointsStep(appContext: Context): suspend () -> Unit = { clearAudioUploadCheckpoints(appContext) }

    private fun telemetryQueueStep(): suspend () -> Unit = { clearTelemetry() }

    private fun telemetryFlowIdsStep(): suspend () -> Unit = { clearRecordingFlowIds() }

    private fun transcribeLanguagesStep(): suspend () -> Unit = { clearTranscribeState() }

    private fun deviceKeysStep(appContext: Context): suspend () -> Unit = { clearAllKeys(appContext) }

    private fun pairedDeviceStep(appContext: Context): suspend () -> Unit = { clearPairedDevice(appContext) }

    private fun homeDeleteJournalStep(
        appContext: Context,
        retirements: HomeDeleteJournalRetirements,
    ): suspend () -> Unit = { RetireJournalTicketsOnIo(appContext, retirements)() }

    /** The retirement realm could not be resolved: the journal is retained and the step reports it. */
    private fun homeDeleteJournalScopeStep(): suspend () -> Unit =
        { error("Home delete journal retained: retirement realm unavailable") }

    /**
     * Used only on the deletion path when no owner fingerprint is available. A new
     * RecordingCleanupUnresolved is created and invoked on each run.
     */
    private fun recordingOwnerScopeStep(appContext: Context): suspend () -> Unit = { RecordingCleanupUnresolved(appContext)() }

    /**
     * Each of the three owner-scoped factories passes the full owner set through to a newly
     * constructed cleaner, which is invoked once per run of the lambda.
     */
    private fun mr20SyncBatchesStep(recordingCleanupOwners: Set<String>, appContext: Context): suspend () -> Unit =
        { ClearRecordingScopes(recordingCleanupOwners, appContext)() }

    private fun pendingPhoneCardsStep(recordingCleanupOwners: Set<String>, appContext: Context): suspend () -> Unit =
        { ClearPendingPhoneCardOwners(recordingCleanupOwners, appContext)() }

    private fun longRecordingReviewsStep(recordingCleanupOwners: Set<String>, appContext: Context): suspend () -> Unit =
        { ClearLongRecordingReviewOwners(recordingCleanupOwners, appContext)() }

    /**
     * With a null previousUserId the let block is skipped, so the step completes without
     * constructing ClearReadGuideForDeletion.
     */
    private fun accountReadGuideSyncStep(appContext: Context, previousUserId: String?): suspend () -> Unit =
        { previousUserId?.let { ClearReadGuideForDeletion(appContext, it)() } }

    /**
     * This follows the same pattern as the read-guide step: a null id skips
     * ClearAutoImportForDeletion entirely, while any non-null id, blank or not, is forwarded.
     */
    private fun deviceAutoImportPreferencesStep(previousUserId: String?): suspend () -> Unit =
        { previousUserId?.let { ClearAutoImportForDeletion(it)() } }

    /**
     * This factory and the five after it take a non-null previousUserId, because forProfile calls
     * them only inside the non-blank check.
     */
    private fun meetingTranslationStep(appContext: Context, previousUserId: String): suspend () -> Unit =
        { ClearTranslationCheckpointOwner(appContext, previousUserId)() }

    private fun proPrepareJournalStep(appContext: Context, previousUserId: String): suspend () -> Unit =
        { clearProPrepareMetadata(appContext, previousUserId) }

    private fun newCustomerGiftStep(appContext: Context, previousUserId: String): suspend () -> Unit =
        { clearGiftMetadata(appContext, previousUserId) }

    private fun proDemoImportPauseStep(appContext: Context, previousUserId: String): suspend () -> Unit =
        { clearImportPauseOnIo(appContext, previousUserId) }

    private fun homeGuideStateStep(previousUserId: String): suspend () -> Unit = { clearHomeRecordGuideForOwner(previousUserId) }

    private fun homeUnreadBaselineStep(appContext: Context, previousUserId: String): suspend () -> Unit =
        { clearReadCardBaseline(appContext, previousUserId) }

    private fun analysisLocalStateStep(appContext: Context): suspend () -> Unit = { clearAnalysisTemplates(appContext) }

    /**
     * The parameters arrive as the owner set followed by the context, and they are forwarded to
     * clearRecordingOwnedFiles in the reverse order, context first.
     */
    private fun localAudioAssetsStep(recordingCleanupOwners: Set<String>, appContext: Context): suspend () -> Unit =
        { clearRecordingOwnedFiles(appContext, recordingCleanupOwners) }
}
