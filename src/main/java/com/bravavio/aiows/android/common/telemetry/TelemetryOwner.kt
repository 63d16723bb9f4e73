package com.bravavio.aiows.android.common.telemetry

import com.google.gson.annotations.SerializedName

/** Ownership stamped on each persisted telemetry entry. */
data class TelemetryOwner(
  @SerializedName("generation") val generation: Long,
  @SerializedName("fingerprint") val fingerprint: String?
)
