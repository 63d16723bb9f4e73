/*
 * Signals that a save was not applied and may be retried.
 */
package com.bravavio.aiows.android.trans.edit

class TranscriptEditRetryable : IllegalStateException("Save was not applied; retry is allowed")
