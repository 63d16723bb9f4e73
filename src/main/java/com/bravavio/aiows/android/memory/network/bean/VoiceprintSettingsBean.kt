/*
 * Holds the Gson-mapped voiceprint settings: recognition toggles for the user and contacts,
 * consent data, and the state of contact deletion. The raw deletion string is exposed as a
 * ContactsDeletionState, and a helper checks the stored consent version against one the caller
 * supplies.
 */
package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName

/**
 * 声纹设置（字段名保持 snake_case）。
 */
data class VoiceprintSettingsBean(
    @SerializedName("recognize_self_enabled")
    val recognizeSelfEnabled: Boolean = false,

    @SerializedName("recognize_contacts_enabled")
    val recognizeContactsEnabled: Boolean = false,

    @SerializedName("contacts_consent_at")
    val contactsConsentAt: String? = null,

    @SerializedName("contacts_consent_version")
    val contactsConsentVersion: String? = null,

    /** @see ContactsDeletionState */
    @SerializedName("contacts_deletion_state")
    val contactsDeletionState: String? = null,

    @SerializedName("contacts_deletion_at")
    val contactsDeletionAt: String? = null,

    @SerializedName("contacts_deletion_error")
    val contactsDeletionError: String? = null
) {
    /**
     * Computed again from the raw string on every read and never cached, so null or unknown text
     * gets whatever ContactsDeletionState.parse returns.
     */
    val deletionState: ContactsDeletionState
        get() = ContactsDeletionState.parse(contactsDeletionState)

    /**
     * 判断是否需要重新确认联系人同意。
     * - 用户未开启 contacts 识别 → false
     * - contactsConsentVersion 为空 → false
     * - contactsConsentVersion 与 currentVersion 不一致 → true
     */
    fun needsConsentReconfirmation(currentVersion: String): Boolean {
        if (!recognizeContactsEnabled) return false
        // Only the stored version is trimmed, so a stored "2 " matches "2" but a currentVersion of
        // " 2" does not. A null or blank stored version yields false.
        return contactsConsentVersion?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { it != currentVersion }
            ?: false
    }
}
