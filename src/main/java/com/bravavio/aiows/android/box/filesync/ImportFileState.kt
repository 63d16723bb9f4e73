/*
 * Lists the states of one imported file, each flagged as resumable or not.
 */
package com.bravavio.aiows.android.box.filesync

enum class ImportFileState(private val resumable: Boolean) {
    WAITING(true),

    IMPORTING(true),

    DONE(false),

    FAILED(true),

    OUTCOME_UNKNOWN(false);

    fun isResumable(): Boolean = resumable
}
