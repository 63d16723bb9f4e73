/*
 * Gson-mapped, Java-serializable link from a speaker id to a contact id and name.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * All three fields are required, non-null constructor arguments with no defaults.
 */
data class ConfirmedSelfSpeakerLabel(
    @SerializedName("speaker_id")
    val speakerId: String,
    @SerializedName("contact_id")
    val contactId: String,
    @SerializedName("name")
    val name: String,
) : Serializable
