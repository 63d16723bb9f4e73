/*
 * Gson-mapped retranscription status where every field is nullable, so a missing JSON key leaves
 * null.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Implements Serializable so the status object can be passed where Java serialization is needed.
 */
data class RetranscribeData(
    @SerializedName("available")
    val available: Boolean? = null,
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("task_id")
    val taskId: String? = null,
    @SerializedName("transcribe_language")
    val transcribeLanguage: String? = null,
    @SerializedName("retryable")
    val retryable: Boolean? = null,
    @SerializedName("detected_language")
    val detectedLanguage: String? = null,
) : Serializable
