/*
 * Holds display text for a recording day, all nullable, with an optional source; Serializable lets
 * it be stored or passed as a whole.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class RecordingDayDisplay(
    val language: String?,
    val title: String?,
    val digest: String?,
    val source: RecordingDayDisplaySource?,
    @SerializedName("policy_revision")
    val policyRevision: Long? = null,
) : Serializable
