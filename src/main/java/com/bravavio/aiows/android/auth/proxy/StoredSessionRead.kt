package com.bravavio.aiows.android.auth.proxy

/**
 * Outcome of reading a persisted session blob. Distinguishes "nothing stored" from "stored but
 * unreadable or unusable".
 */
sealed class StoredSessionRead {
    /** Nothing is stored. */
    object Absent : StoredSessionRead()

    /** A well-formed session is available. */
    data class Present(val session: UserSession) : StoredSessionRead()

    /** A blob exists but couldn't be read or doesn't deserialize into a usable session. */
    object Unavailable : StoredSessionRead()
}
