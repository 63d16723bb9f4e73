/*
 * Captures the account epoch once at construction and uses it to gate every review-store step
 * around a single bind request. prepare checks AI consent and then fetches the local review entry
 * for that epoch. requireCurrent throws IOException as soon as the epoch gate stops accepting the
 * captured token. received reads the server reply and does one of two things. If the server asks
 * for confirmation, it saves an awaiting-review entry. If the server accepted an approved entry,
 * it marks that entry complete locally.
 */
package com.bravavio.aiows.android.trans.longrecording

import android.content.Context
import com.google.gson.JsonParser
import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.dialog.AiConsentRequiredException
import com.bravavio.aiows.android.home.bean.FileOfflineBindRequest
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.Response

/**
 * Long-recording bind guard tied to the account epoch captured at construction.
 * Review state is stored or completed only while that epoch is still current.
 */
internal class AndroidLongRecordingBindGuard : LongRecordingBindGuard {

    private val context: Context = HeraApp.instance.applicationContext
    /**
     * Construction throws IOException when no owner epoch is available, so the interceptor fails
     * before it reads the request body.
     */
    private val epoch: AccountEpochToken = LongRecordingReviews.owner(context)
        ?: throw IOException("Recording review account unavailable")

    override fun prepare(input: FileOfflineBindRequest): LongRecordingReviewEntry? {
        // Consent is checked before any store lookup, so a missing consent never produces a review
        // entry.
        if (!AiConsentGate.isAccepted()) throw AiConsentRequiredException()
        // runBlocking holds the interceptor's thread until the lookup finishes, because this
        // interface method does not suspend.
        return runBlocking {
            LongRecordingReviews.bindEntry(context, input, epoch)
        }
    }

    @Throws(IOException::class)
    override fun requireCurrent() {
        if (!AccountEpochGates.get(context).isTokenValid(epoch)) {
            throw IOException("Recording review account changed")
        }
    }

    @Throws(IOException::class)
    override fun received(
        input: FileOfflineBindRequest,
        entry: LongRecordingReviewEntry?,
        response: Response,
    ) {
        // The account is re-checked before the reply is read, so a switch during the network call
        // stops here.
        requireCurrent()
        // Non-2xx replies leave local review state untouched.
        if (!response.isSuccessful) return
        val root = runCatching {
            // peekBody copies at most 1 MiB without consuming the body, so the caller still
            // receives it in full. Malformed or non-object JSON yields a null root.
            JsonParser.parseString(response.peekBody(1024 * 1024).string()).asJsonObject
        }.getOrNull()
        val data = root?.get("data")?.takeUnless { it.isJsonNull }?.asJsonObject
        val status = data?.get("status")?.takeUnless { it.isJsonNull }?.asString
        val requiresReview = data?.get("confirmation_required")
            ?.takeUnless { it.isJsonNull }
            ?.asBoolean == true
        // Either signal alone is enough to store the entry as awaiting review.
        if (status == "awaiting_review" || requiresReview) {
            // Duration falls back from the server value to the entry, then to 0. For example, if
            // the server omits it and the entry holds 5400, the result is 5400.
            val duration = data?.get("audio_duration_sec")
                ?.takeUnless { it.isJsonNull }
                ?.asLong
                ?: entry?.durationSeconds
                ?: 0L
            // Without a local entry, a new one is keyed by "bind", card id and object key, with an
            // empty title.
            val current = entry
                ?: LongRecordingReviewEntry(
                    key = LongRecordingReviews.key("bind", input.cardId, input.objectKey),
                    owner = epoch.ownerFingerprint,
                    title = "",
                    durationSeconds = duration,
                    cardId = input.cardId,
                    objectKey = input.objectKey,
                    fileSize = input.fileSize,
                    recordingSource = input.recordingSource,
                    recordingSessionId = input.recordingSessionId,
                )
            // This check runs again right before the write, so an account switch during parsing
            // cannot store under the old owner.
            requireCurrent()
            LongRecordingReviews.saveForEpoch(
                context,
                epoch,
                current.copy(
                    durationSeconds = duration,
                    taskId = data?.get("task_id")?.takeUnless { it.isJsonNull }?.asString,
                ),
            )
            LongRecordingReviews.changed(context, input.cardId)
            return
        }

        // Completion applies only to approved entries whose reply parsed as a JSON object.
        if (entry == null || !entry.approved || root == null) return
        // For example, success true with status "processing" completes the entry locally, while
        // status "failed" leaves it unchanged.
        val terminal = root.get("success")?.takeUnless { it.isJsonNull }?.asBoolean == true && status in setOf(
            "pending",
            "processing",
            "completed",
        )
        if (!terminal) return
        runBlocking { LongRecordingReviews.completeLocal(context, epoch, entry) }
    }
}
