/*
 * Models one unified-search hit as Gson reads it: snake_case JSON keys map to camelCase
 * properties, and meeting_time passes through MeetingTimeAdapter. Every field except cardId is
 * nullable. getOriginalMatchSnippet reads only matchSnippet, matchIsOriginal and snippet, and
 * MatchField lists the known values of matchField.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.bravavio.aiows.android.common.utils.MeetingTimeAdapter

/**
 * 统一搜索的单条命中。`meeting_time` 经 [MeetingTimeAdapter] 反序列化；
 * `match_field` 为命中来源分类，值域见 [MatchField]。
 *
 * @param matchField 命中来源分类（[MatchField] 值）。
 */
data class RecordingHitBean(
    @SerializedName("card_id")
    val cardId: String,
    val title: String? = null,
    @JsonAdapter(MeetingTimeAdapter::class)
    @SerializedName("meeting_time")
    val meetingTime: Long? = null,
    @SerializedName("meeting_duration")
    val meetingDuration: Long? = null,
    @SerializedName("meeting_task_status")
    val meetingTaskStatus: Int? = null,
    @SerializedName("created_at")
    val createdAt: String? = null,
    @SerializedName("match_field")
    val matchField: String? = null,
    @SerializedName("matched_person")
    val matchedPerson: String? = null,
    val snippet: String? = null,
    @SerializedName("match_snippet")
    val matchSnippet: String? = null,
    @SerializedName("match_is_original")
    val matchIsOriginal: Boolean? = null,
    @SerializedName("match_language")
    val matchLanguage: String? = null,
    @SerializedName("display_language")
    val displayLanguage: String? = null,
    @SerializedName("match_node_id")
    val matchNodeId: String? = null,
    @SerializedName("match_source_version")
    val matchSourceVersion: String? = null,
    @SerializedName("match_module")
    val matchModule: String? = null,
) {

    /**
     * 命中原文。仅当 [matchIsOriginal] 为 `true`、[matchSnippet] 非空白且与 [snippet] 不同时
     * 返回 matchSnippet，否则返回 `null`。
     */
    fun getOriginalMatchSnippet(): String? {
        // A null matchSnippet returns null at once, so the checks below always work on a non-null
        // value.
        val original = matchSnippet ?: return null
        // All three conditions must hold, and a null matchIsOriginal counts as false. For example,
        // matchSnippet "abc" with snippet "abd" returns "abc", but with snippet "abc" it returns
        // null.
        if (matchIsOriginal == true && original.isNotBlank() && original != snippet) return original
        return null
    }

    /** [matchField] 的取值。 */
    object MatchField {
        /**
         * matchField is a plain String, so values other than these four constants still
         * deserialize unchanged.
         */
        const val TITLE = "title"
        const val SUMMARY = "summary"
        const val TRANSCRIPT = "transcript"
        const val PEOPLE = "people"
    }
}
