/*
 * Turns a structured record-task status (a status code, a JSON parameter object and optional
 * answer text) into localized chat text. The companion's `message` and `error` factories route
 * through `parse`, which accepts only a known code and a parameter object whose `version` is
 * numerically one, and keeps a deep copy of that object. `render` then looks up the code's string,
 * adds daily date lists and a suggested next action, and puts the stripped answer in front.
 * Parameter keys are read in snake_case or camelCase.
 */
package com.bravavio.aiows.android.home.aichat

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.utils.ToolUseStripper
import java.math.BigDecimal
import java.time.LocalDate

/**
 * With the private constructor and this annotation, `copy` is private too, so every instance
 * passes the checks in `parse`.
 */
@ConsistentCopyVisibility
data class RecordTaskStatus private constructor(
    val code: String,
    val answer: String,
    private val params: JsonObject,
) {
    /** Renders the status from string resources, prefixed by the stripped answer when there is one. */
    fun render(string: (Int) -> String): String {
        // `getValue` cannot fail here because `parse` admits only codes present in `codes`.
        val lines = mutableListOf(string(codes.getValue(code)))

        // Each date list is kept only if it is a JSON array. Non-string entries and impossible
        // dates such as "2024-02-30" are dropped, and a list left empty adds no line.
        if (params.paramString("scope_kind") == "daily") {
            listOf(
                "completed_dates" to R.string.record_task_completed_dates,
                "remaining_dates" to R.string.record_task_remaining_dates,
            ).forEach { (name, label) ->
                params.parameter(name)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { dateElement ->
                    strictString(dateElement)?.takeIf(::validDate)
                }.orEmpty().takeIf { it.isNotEmpty() }?.let {
                    lines += "${string(label)} ${it.joinToString(", ")}"
                }
            }
        }

        // An unknown or missing `next_action` adds nothing.
        if (code == "record_task_partial" || code == "record_task_status") {
            actions[params.paramString("next_action")]?.let { lines += string(it) }
        }

        val rendered = lines.joinToString("\n\n")
        val stripped = ToolUseStripper.stripAll(answer)
        // If the answer is empty after stripping, only the status lines are returned.
        return if (stripped.isEmpty()) rendered else "$stripped\n\n$rendered"
    }

    companion object {
        private val codes = mapOf(
            "record_task_partial" to R.string.record_task_partial,
            "record_task_status" to R.string.record_task_status,
            "record_task_running" to R.string.record_task_running,
            "record_task_cancelled" to R.string.record_task_cancelled,
            "record_task_needs_scope" to R.string.record_task_needs_scope,
            "record_task_unavailable" to R.string.record_task_unavailable,
            "record_task_busy" to R.string.record_task_busy,
            "record_task_failed" to R.string.record_task_failed,
        )

        private val actions = mapOf(
            "wait" to R.string.record_task_action_wait,
            "continue" to R.string.record_task_action_continue,
            "narrow_scope" to R.string.record_task_action_narrow_scope,
            "retry" to R.string.record_task_action_retry,
        )

        fun message(code: String?, params: JsonElement?, answer: JsonElement?): RecordTaskStatus? {
            // A non-string answer, such as a number or JSON null, yields no status at all, while
            // `error` always uses an empty answer.
            val rawAnswer = answer?.let(::strictString) ?: return null
            return parse(code, params, rawAnswer)
        }

        fun error(code: String?, params: JsonElement?): RecordTaskStatus? = parse(code, params, "")

        private fun parse(code: String?, params: JsonElement?, answer: String): RecordTaskStatus? {
            if (code !in codes || params == null || !params.isJsonObject) return null
            val object_ = params.asJsonObject
            val version = object_["version"]?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
            if (version == null || !version.isNumber) return null
            // Only version 1 is understood; an unreadable number counts as a different version.
            val differs = runCatching { version.asBigDecimal.compareTo(BigDecimal.ONE) != 0 }.getOrDefault(true)
            if (differs) return null
            // Later changes to the caller's JSON cannot alter the stored params.
            return RecordTaskStatus(code = code!!, answer = answer, params = object_.deepCopy())
        }

        private fun validDate(date: String): Boolean =
            date.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")) &&
                runCatching { LocalDate.parse(date) }.isSuccess

        private fun strictString(element: JsonElement): String? =
            element.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

        /** Looks the key up as written, then in its camelCase form. */
        private fun JsonObject.parameter(name: String): JsonElement? {
            // For example, "completed_dates" becomes "completedDates", and the key as written wins
            // when both are present.
            val camel = name.split('_').let { words ->
                words.first() + words.drop(1).joinToString("") { word ->
                    word.replaceFirstChar { it.uppercase() }
                }
            }
            return this[name] ?: this[camel]
        }

        private fun JsonObject.paramString(name: String): String? =
            parameter(name)?.let(::strictString)
    }
}
