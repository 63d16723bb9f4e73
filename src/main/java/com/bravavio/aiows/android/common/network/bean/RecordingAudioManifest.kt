/*
 * Gson-mapped Serializable description of a recording's audio as a versioned segment list, with
 * optional hash and offset basis.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class RecordingAudioManifest(
    val version: Int,
    @SerializedName("manifest_hash")
    val manifestHash: String?,
    val derived: Boolean,
    @SerializedName("offset_basis")
    val offsetBasis: String?,
    val segments: List<RecordingAudioSegment>
) : Serializable
