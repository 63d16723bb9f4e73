package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * Restore response payload.
 */
data class CardRestoreData(
    val restored: Int = 0,
    @SerializedName("contacts_restored") val contactsRestored: Int = 0,
    @SerializedName("already_active") val alreadyActive: Boolean = false,
)
