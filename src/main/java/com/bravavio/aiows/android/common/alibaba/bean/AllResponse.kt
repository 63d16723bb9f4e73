/*
 * Holds one parsed speech-recognition message: a header with the event name and status, and a
 * payload with the text, timing, status and word list. Field names follow the snake_case keys of
 * the message.
 */
package com.bravavio.aiows.android.common.alibaba.bean

import android.text.TextUtils

data class AllResponse(
    var header: Header? = null,
    var payload: Payload? = null
) {
    /**
     * True only when header.name equals "SentenceEnd". It is false for a null header or name, and
     * it ignores payload.isFinal completely.
     */
    val isFinal: Boolean
        get() = TextUtils.equals(header?.name, "SentenceEnd")

    data class Header(
        var nls_task_id: String? = null,
        var task_key: String? = null,
        var namespace: String? = null,
        var name: String? = null,
        var task_id: String? = null,
        var message_id: String? = null,
        var status_text: String? = null,
        var status: Int = 0
    )

    data class Payload(
        var result: String? = null,
        var confidence: Double = 0.0,
        var words: List<Word>? = null,
        var index: Int = 0,
        var time: Long = 0,
        var fixed_result: String? = null,
        var unfixed_result: String? = null,
        var status: Int = 0,
        var speaker_id: String? = null,
        var begin_time: Long = 0,
        var isFinal: Boolean = false
    )

    data class Word(
        var startTime: Long = 0,
        var text: String? = null,
        var endTime: Long = 0
    )
}
