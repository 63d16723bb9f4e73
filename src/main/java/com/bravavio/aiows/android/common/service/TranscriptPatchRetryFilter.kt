/*
 * Decides per failure whether a transcript patch retry continues.
 */
package com.bravavio.aiows.android.common.service

import io.reactivex.rxjava3.functions.BiFunction

private class TranscriptPatchRetryFilter(
    private val service: PhoneRecordingService
) : BiFunction<Throwable, Int, Int> {
    override fun apply(err: Throwable, attempt: Int): Int {
        // Passes the attempt on for up to three transient errors; anything else is rethrown,
        // ending retries.
        if (attempt <= 3 && service.isTransientError(err)) {
            return attempt
        }
        throw err
    }
}
