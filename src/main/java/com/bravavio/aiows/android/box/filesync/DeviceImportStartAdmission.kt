/*
 * Decides whether a device import may start and send files, by combining caller-supplied checks
 * such as scope currency, automatic-start permission, per-file permission and transfer blocks into
 * send and per-file preparation answers. restrictedTo builds a child admission limited to a key
 * set, and each of its checks also defers to the parent's, so a parent refusal closes the child
 * too. submitImportDownload gives an enqueue callback a guard tied to an admission and waits for
 * submission. requireDownloadSubmitted turns an unsubmitted download into a cancellation or an
 * error.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceSession
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

class DeviceImportStartAdmission(
    private val origin: SyncStartOrigin,
    private val scopeCurrent: () -> Boolean,
    private val automaticAllowed: () -> Boolean,
    private val beforeFile: suspend (String) -> Boolean = { true },
    private val filePermission: (String) -> Boolean = { true },
    private val filePreparationAllowed: (String) -> Boolean = { true },
    private val automaticFileAllowed: (String) -> Boolean = { true },
    private val transferBlock: () -> DeviceImportTransferBlock? = { null },
    private val beforeFirstSubmission: () -> Boolean = { true },
    private val onProvenCardReconnect: (DeviceSession, DeviceSession) -> Boolean = { _, _ -> false },
    private val onPreparationRejected: (String) -> Unit = {},
    private val submissionAccepted: () -> Unit = {},
    private val parentBlock: (() -> DeviceImportTransferBlock?)? = null,
) {
    // Set once by the first accepted submission. Until then beforeFirstSubmission and, for
    // non-manual origins, automaticAllowed are consulted on every canSend call. After it they are
    // skipped.
    private val submitted = AtomicBoolean(false)

    fun canSend(): Boolean {
        if (!scopeCurrent()) return false
        if (!submitted.get() && !beforeFirstSubmission()) return false
        if (!submitted.get() &&
            origin != SyncStartOrigin.MANUAL &&
            !automaticAllowed()
        ) {
            return false
        }
        // Scope is read again after transferBlock, so a scope change during the earlier checks
        // still refuses.
        return transferBlock() == null && scopeCurrent()
    }

    // A failing automatic choice counts as a refusal.
    private fun choiceAllows(fileKey: String): Boolean =
        origin != SyncStartOrigin.AUTO || runCatching { automaticFileAllowed(fileKey) }.getOrDefault(false)

    fun canPrepareFile(fileKey: String): Boolean =
        canSend() && choiceAllows(fileKey) && filePreparationAllowed(fileKey) && scopeCurrent()

    // The same checks run before and after the suspending beforeFile call, because state can
    // change while it suspends. Each failure reports its own stage name and returns false.
    suspend fun prepareFile(fileKey: String): Boolean {
        if (!canSend()) return rejectPreparation("send_before_prepare")
        if (!choiceAllows(fileKey)) return rejectPreparation("automatic_file_choice_before_prepare")
        if (!filePreparationAllowed(fileKey)) return rejectPreparation("file_preparation_permission")
        if (!scopeCurrent()) return rejectPreparation("scope_before_persist")
        if (!beforeFile(fileKey)) return rejectPreparation("durable_file_preparation")
        if (!canSend()) return rejectPreparation("send_after_prepare")
        if (!choiceAllows(fileKey)) return rejectPreparation("automatic_file_choice_after_prepare")
        if (!filePreparationAllowed(fileKey)) return rejectPreparation("file_preparation_permission_after_prepare")
        if (!scopeCurrent()) return rejectPreparation("scope_after_prepare")
        return true
    }

    // Listener failures are ignored; the preparation is rejected either way.
    private fun rejectPreparation(stage: String): Boolean {
        runCatching { onPreparationRejected(stage) }
        return false
    }

    // The child is always MANUAL, so its automatic checks pass. Its own per-file checks then
    // accept a key only if it is in keys or accepted by additionalAcceptedKey, the current
    // selection allows it, and the parent's matching check passes. Its scope is parent.canSend(),
    // its rejection stages carry a "selection/" prefix, and its first submission marks the parent
    // submitted. Its reconnect hook is the parent's acceptProvenCardReconnect, so a reconnect
    // needs both to have submitted.
    fun restrictedTo(
        keys: Set<String>,
        additionalAcceptedKey: (String) -> Boolean = { false },
        currentSelectionAllows: (String) -> Boolean = { true },
    ): DeviceImportStartAdmission {
        val parent = this
        return DeviceImportStartAdmission(
            origin = SyncStartOrigin.MANUAL,
            scopeCurrent = { parent.canSend() },
            automaticAllowed = { true },
            beforeFile = { key ->
                (key in keys || additionalAcceptedKey(key)) &&
                    currentSelectionAllows(key) &&
                    parent.prepareFile(key)
            },
            filePermission = { key ->
                (key in keys || additionalAcceptedKey(key)) &&
                    currentSelectionAllows(key) &&
                    parent.canSendFile(key)
            },
            filePreparationAllowed = { key ->
                (key in keys || additionalAcceptedKey(key)) &&
                    currentSelectionAllows(key) &&
                    parent.canPrepareFile(key)
            },
            transferBlock = { parent.rejectionBlock() },
            onProvenCardReconnect = ::acceptProvenCardReconnect,
            onPreparationRejected = { stage -> parent.onPreparationRejected("selection/$stage") },
            submissionAccepted = { parent.onSubmitted() },
            parentBlock = { parent.rejectionBlock() },
        )
    }

    fun canSendFile(fileKey: String): Boolean =
        canSend() && choiceAllows(fileKey) && filePermission(fileKey) && scopeCurrent()

    // A block from the parent wins. Otherwise the own block is used only while scope is current.
    // For example, with no parent block and a stale scope the result is null, so rejectedStart
    // falls back to its given message.
    fun rejectionBlock(): DeviceImportTransferBlock? =
        parentBlock?.invoke() ?: if (!scopeCurrent()) null else transferBlock()

    fun rejectionReason(): String? = rejectionBlock()?.message

    fun rejectedStart(fallback: String): DeviceImportStartResult.Rejected =
        rejectionBlock()?.let {
            DeviceImportStartResult.Rejected(it.message, it.failure)
        } ?: DeviceImportStartResult.Rejected(fallback)

    // A reconnect is refused until a submission has been accepted.
    internal fun acceptProvenCardReconnect(
        previous: DeviceSession,
        current: DeviceSession,
    ): Boolean = submitted.get() && onProvenCardReconnect(previous, current)

    // compareAndSet lets submissionAccepted run at most once, even with repeated or concurrent
    // calls.
    fun onSubmitted() {
        if (submitted.compareAndSet(false, true)) submissionAccepted()
    }
}

internal suspend fun submitImportDownload(
    admission: DeviceImportStartAdmission?,
    additionalGuard: () -> Boolean = { true },
    enqueue: (transferGuard: () -> Boolean, onAdmissionClosed: () -> Unit, onSubmitted: () -> Unit) -> Boolean
): Boolean {
    val submitted = CompletableDeferred<Boolean>()
    val callbackOpen = AtomicBoolean(true)
    // After the wait ends the guard always refuses, and any exception from the checks counts as a
    // refusal.
    val transferGuard = {
        if (!callbackOpen.get()) {
            false
        } else {
            runCatching { additionalGuard() && (admission == null || admission.canSend()) }
                .getOrDefault(false)
        }
    }
    // If enqueue refuses, the function returns false at once. Otherwise the close callback
    // completes false and the submit callback completes true. Whichever completes first decides
    // the result.
    if (!enqueue(transferGuard, { submitted.complete(false) }, {
            admission?.onSubmitted()
            submitted.complete(true)
        })
    ) return false
    return try {
        // A timeout yields null, which counts as not submitted.
        withTimeoutOrNull(10_000) { submitted.await() } == true
    } finally {
        // Runs on timeout, result and cancellation alike, closing the guard handed to enqueue.
        callbackOpen.set(false)
    }
}

internal fun requireDownloadSubmitted(
    submitted: Boolean,
    cancellationOwnsTransfer: Boolean
) {
    // A submitted download returns normally. Otherwise the transfer throws a CancellationException
    // when cancellation owns it, or an IllegalStateException when it does not.
    if (submitted) return
    if (cancellationOwnsTransfer) {
        throw CancellationException("download cancellation owns transfer")
    }
    error("download write was not submitted")
}
