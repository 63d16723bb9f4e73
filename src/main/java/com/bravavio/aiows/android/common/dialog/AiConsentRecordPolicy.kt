package com.bravavio.aiows.android.common.dialog

/** Decides whether a stored AI-processing consent record counts as accepted. */
object AiConsentRecordPolicy {

    const val CURRENT_DISCLOSURE_VERSION = 3

    /**
     * Versions 1 to 3 count as accepted; 0, negative or newer versions do not. For example, a
     * recorded 4 returns false.
     */
    fun isAccepted(explicitlyAccepted: Boolean, recordedVersion: Int?): Boolean {
        if (!explicitlyAccepted) return false
        return recordedVersion == null || recordedVersion in 1..CURRENT_DISCLOSURE_VERSION
    }
}
