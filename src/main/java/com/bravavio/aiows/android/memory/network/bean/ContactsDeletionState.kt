/*
 * Contact deletion progress enum, built from raw server strings through parse.
 */
package com.bravavio.aiows.android.memory.network.bean

enum class ContactsDeletionState {
    NONE,
    PENDING,
    FAILED,
    DONE,
    UNKNOWN;

    companion object {
        fun parse(raw: String?): ContactsDeletionState {
            // The input is trimmed and lowercased first, so " Done " gives DONE, while null, blank
            // and "none" give NONE and anything else gives UNKNOWN.
            return when (raw?.trim()?.lowercase()) {
                null -> NONE
                "pending" -> PENDING
                "failed" -> FAILED
                "done" -> DONE
                "none", "" -> NONE
                else -> UNKNOWN
            }
        }
    }
}
