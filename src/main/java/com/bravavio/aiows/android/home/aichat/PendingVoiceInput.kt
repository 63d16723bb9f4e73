package com.bravavio.aiows.android.home.aichat

import com.bravavio.aiows.android.auth.AccountEpochToken

class PendingVoiceInput {

    /**
     * Only the latest recording is kept; a new onRecorded replaces any snapshot awaiting retry.
     */
    var audio: String? = null
        private set

    private var owner: AccountEpochToken? = null

    var recognizing: Boolean = false
        private set

    /** A recording exists and no request is in flight. */
    val awaitsDecision: Boolean
        @Synchronized get() = audio != null && !recognizing

    /** Stores a fresh recording snapshot, pinning the account-epoch [owner] that started it. */
    @Synchronized
    fun onRecorded(audio: String, owner: AccountEpochToken? = null) {
        this.audio = audio
        this.owner = owner
        // A fresh recording counts as already in flight, so beginRetry returns null until the
        // attempt ends.
        recognizing = true
    }

    /** Claims the stored snapshot for another recognition attempt, or null while a request is
     *  already in flight or nothing was recorded. */
    @Synchronized
    fun beginRetry(): String? = beginRetryWithOwner()?.audio

    @Synchronized
    fun beginRetryWithOwner(): Retry? {
        // Refusing while recognizing keeps one request per snapshot, so two retries cannot both
        // claim it.
        if (recognizing) return null
        val snapshot = audio ?: return null
        recognizing = true
        return Retry(audio = snapshot, owner = owner)
    }

    /**
     * Carries the owner captured at recording time, so a retry reports the account epoch that
     * started it.
     */
    data class Retry(val audio: String, val owner: AccountEpochToken?)

    /** Clears the recording once its result was delivered. */
    @Synchronized
    fun onDelivered() {
        audio = null
        owner = null
        recognizing = false
    }

    /** Ends the attempt but keeps the recording for a retry. */
    @Synchronized
    fun onUndelivered() {
        // Leaves audio and owner in place, so awaitsDecision turns true and the same snapshot can
        // be retried.
        recognizing = false
    }

    /** Keeps a retryable recording, but only until the next recording replaces it. */
    @Synchronized
    fun onFailed(retryable: Boolean) {
        recognizing = false
        if (!retryable) {
            audio = null
            owner = null
        }
    }

    /** Drops the cached recording. */
    @Synchronized
    fun discard() {
        audio = null
        owner = null
        recognizing = false
    }
}
