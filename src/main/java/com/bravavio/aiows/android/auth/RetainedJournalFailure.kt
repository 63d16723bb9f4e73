/*
 * Every invocation throws IllegalStateException with a fixed message and does nothing else.
 */
package com.bravavio.aiows.android.auth

internal class RetainedJournalFailure {
    suspend operator fun invoke() {
        error("Home delete journal retained: confirmed retirement realm unavailable")
    }
}
