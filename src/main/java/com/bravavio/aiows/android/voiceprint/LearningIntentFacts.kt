package com.bravavio.aiows.android.voiceprint

/**
 * Device-local facts the intent gate reads, each null while unknown. A null
 * [contactsRecognitionEnabled] blocks learning.
 */
data class LearningIntentFacts(
    val contactsRecognitionEnabled: Boolean?,
    /** Contact ids already authorized, or null when not yet known. */
    val authorizedContactIds: Set<String>?,
    /** Null until checked; only a known pause blocks learning. */
    val recordingPaused: Boolean? = null
) {
    /** Null when the contact id or the authorized set is unknown. */
    fun authorized(contactId: String?): Boolean? {
        // A null contactId gives null (unknown), not false. The policy then asks instead of
        // deferring.
        val ids = contactId ?: return null
        val authorizedContactIds = authorizedContactIds ?: return null
        return ids in authorizedContactIds
    }

    /**
     * recordingPaused stays null here. The null recognition setting alone keeps learning blocked.
     */
    companion object {
        /** Nothing known yet: learning stays blocked until the facts are known. */
        val UNKNOWN = LearningIntentFacts(
            contactsRecognitionEnabled = null,
            authorizedContactIds = null
        )
    }
}
