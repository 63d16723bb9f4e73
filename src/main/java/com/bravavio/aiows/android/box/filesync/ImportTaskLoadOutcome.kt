/*
 * Result of loading a stored import task: nothing stored, a valid envelope, corrupt data, or an
 * unsupported version.
 */
package com.bravavio.aiows.android.box.filesync

sealed interface ImportTaskLoadOutcome {
    data object Empty : ImportTaskLoadOutcome
    data class Valid(val envelope: ImportTaskEnvelope) : ImportTaskLoadOutcome
    data class Corrupt(val reason: String) : ImportTaskLoadOutcome
    data class Unsupported(val foundVersion: Int) : ImportTaskLoadOutcome
}
