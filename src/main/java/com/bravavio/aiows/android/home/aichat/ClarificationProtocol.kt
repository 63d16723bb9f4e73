/*
 * Checks an assistant clarification frame and turns it into a ClarificationPrompt, or returns null
 * if any check fails. parse checks the reason code and message id first, then version, id,
 * dimension and the free-text flag, and then each choice. The three private helpers each read one
 * field and return null unless it has exactly the expected JSON type, so a field of the wrong type
 * counts the same as a missing one.
 */
package com.bravavio.aiows.android.home.aichat

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Strict client-side parser for clarification reason params. Any missing,
 * mistyped or unexpected field makes the whole frame parse to null.
 */
internal object ClarificationProtocol {
    const val REASON_CODE = "clarification_required"
    const val LABEL_KEY_RECENT_DAYS = "ai.clarification.recent_days"

    fun parse(
        assistantMessageId: String?,
        reasonCode: String?,
        reasonParams: JsonElement?
    ): ClarificationPrompt? {
        if (reasonCode != REASON_CODE) return null
        if (assistantMessageId.isNullOrBlank() || reasonParams == null) return null
        if (!reasonParams.isJsonObject) return null
        val params = reasonParams.asJsonObject
        val version = params.strictInt("version")
        // Only version 1 is understood; a missing or non-integral version also fails here, because
        // strictInt returns null.
        if (version != 1) return null
        val clarificationId =
            params.strictString("clarification_id")?.takeIf { it.isNotBlank() } ?: return null
        if (params.strictString("dimension") != "time_range") return null
        if (params.strictBoolean("allow_free_text") != true) return null

        val choicesElement = params.get("choices") ?: return null
        if (!choicesElement.isJsonArray) return null
        val choicesArray = choicesElement.asJsonArray
        // A frame must offer two or three choices, so one choice or four choices rejects the whole
        // prompt.
        if (choicesArray.size() !in 2..3) return null
        val choices = buildList {
            choicesArray.forEach { element ->
                if (!element.isJsonObject) return null
                val choice = element.asJsonObject
                val choiceId =
                    choice.strictString("choice_id")?.takeIf { it.isNotBlank() } ?: return null
                if (choice.strictString("label_key") != LABEL_KEY_RECENT_DAYS) return null
                val labelParams = choice.get("label_params") ?: return null
                if (!labelParams.isJsonObject) return null
                val days = labelParams.asJsonObject.strictInt("days") ?: return null
                if (days <= 0) return null
                add(ClarificationChoice(choiceId = choiceId, days = days))
            }
        }
        // Duplicate choice ids reject the frame; for example, two choices both with id "a" give 1
        // distinct id out of 2.
        if (choices.map { it.choiceId }.distinct().size != choices.size) return null

        return ClarificationPrompt(
            assistantMessageId = assistantMessageId,
            clarificationId = clarificationId,
            choices = choices,
        )
    }

    private fun JsonObject.strictString(name: String): String? {
        val value = get(name) ?: return null
        if (!value.isJsonPrimitive || !value.asJsonPrimitive.isString) return null
        return value.asString
    }

    private fun JsonObject.strictBoolean(name: String): Boolean? {
        val value = get(name) ?: return null
        if (!value.isJsonPrimitive || !value.asJsonPrimitive.isBoolean) return null
        return value.asBoolean
    }

    private fun JsonObject.strictInt(name: String): Int? {
        val value = get(name) ?: return null
        if (!value.isJsonPrimitive || !value.asJsonPrimitive.isNumber) return null
        // asBigDecimal can throw on a number it cannot parse, and runCatching turns that into
        // null.
        val number = runCatching { value.asJsonPrimitive.asBigDecimal }.getOrNull() ?: return null
        // Integral values such as 5.0 are accepted; real fractions are not
        if (number.stripTrailingZeros().scale() > 0) return null
        // intValueExact throws for values outside the Int range, such as 3000000000, and that also
        // becomes null.
        return runCatching { number.intValueExact() }.getOrNull()
    }
}
