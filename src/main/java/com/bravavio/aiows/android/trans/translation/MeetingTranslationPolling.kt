/*
 * Polls every 2 s while a translation is pending, otherwise every 30 s.
 */
package com.bravavio.aiows.android.trans.translation

object MeetingTranslationPolling {
    fun delayMillis(pending: Boolean): Long = if (pending) 2_000 else 30_000
}
