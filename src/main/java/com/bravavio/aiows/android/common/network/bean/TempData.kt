/*
 * Holds meeting processing state read through Gson: summary refresh flag, transcription review,
 * task status, recalculation progress, speaker confirmation and retranscription data. Each
 * property maps to a snake_case JSON key, and Serializable lets instances go where Java
 * serialization is required.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName
import com.bravavio.aiows.android.trans.longrecording.TranscriptionReviewData
import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor;
 * meetingTaskStatus is the only non-nullable field and starts at 0, the rest at null.
 */
data class TempData(
  @SerializedName("meeting_summary_needs_refresh") var meetingSummaryNeedsRefresh: Boolean? = null,
  @SerializedName("transcription_review") var transcriptionReview: TranscriptionReviewData? = null,
  @SerializedName("meeting_task_status") var meetingTaskStatus: Int = 0,
  @SerializedName("meeting_task_status_text") var meetingTaskStatusText: String? = null,
  @SerializedName("recalc_status") var recalcStatus: String? = null,
  @SerializedName("recalc_attempts") var recalcAttempts: Int? = null,
  @SerializedName("recalc_last_error") var recalcLastError: String? = null,
  @SerializedName("recalc_started_at") var recalcStartedAt: String? = null,
  @SerializedName("recalc_completed_at") var recalcCompletedAt: String? = null,
  @SerializedName("speakers_confirmed") var speakersConfirmed: Boolean? = null,
  @SerializedName("retranscribe") var retranscribe: RetranscribeData? = null
) : Serializable
