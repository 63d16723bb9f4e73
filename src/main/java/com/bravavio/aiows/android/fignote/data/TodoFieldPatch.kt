package com.bravavio.aiows.android.fignote.data

import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Value object carrying the editable subset of a todo's fields.
 * Convention:
 *   - Keep: field kept as-is, omitted from the JSON body.
 *   - Clear: field explicitly cleared (JSON null), distinguishes "user
 *     wiped it" from "user didn't touch it".
 *   - Value(v): field updated to v.
 */
data class TodoFieldPatch(
    val title: String? = null,
    val assignee: FieldEdit<String> = FieldEdit.Keep,
    val dueDate: FieldEdit<LocalDate> = FieldEdit.Keep,
    val priority: FieldEdit<TodoPriority> = FieldEdit.Keep,
    val completed: Boolean? = null,
) {
    /**
     * True only when every field is untouched. title and completed use null to mean untouched
     * because they have no Clear state.
     */
    fun isEmpty(): Boolean =
        title == null &&
            assignee is FieldEdit.Keep &&
            dueDate is FieldEdit.Keep &&
            priority is FieldEdit.Keep &&
            completed == null

    /**
     * Keep fields add no key, so an empty patch yields {}. The due date is written as an ISO local
     * date and priority as its wire value.
     */
    fun toJsonObject(): JsonObject = JsonObject().apply {
        title?.let { addProperty("title", it) }
        putEdit("assignee", assignee) { obj, v -> obj.addProperty("assignee", v) }
        putEdit("due_date", dueDate) { obj, v -> obj.addProperty("due_date", v.format(ISO_DATE)) }
        putEdit("priority", priority) { obj, v -> obj.addProperty("priority", v.wire) }
        completed?.let { addProperty("completed", it) }
    }

    private inline fun <T> JsonObject.putEdit(
        key: String,
        edit: FieldEdit<T>,
        setValue: (JsonObject, T) -> Unit,
    ) {
        when (edit) {
            is FieldEdit.Keep -> Unit
            is FieldEdit.Clear -> add(key, JsonNull.INSTANCE)
            is FieldEdit.Value -> setValue(this, edit.value)
        }
    }

    companion object {
        private val ISO_DATE: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

        fun titleOrNull(input: String?): String? {
            val trimmed = input?.trim().orEmpty()
            return trimmed.takeIf { it.isNotEmpty() }
        }

        /**
         * Trimmed input that equals the trimmed original is Keep, so original ' Bob' with input
         * 'Bob ' is Keep. A null original counts as empty, so blank input against it is also Keep.
         * Otherwise blank input is Clear.
         */
        fun textEdit(original: String?, input: String?): FieldEdit<String> {
            val trimmed = input?.trim().orEmpty()
            return when {
                trimmed == original?.trim().orEmpty() -> FieldEdit.Keep
                trimmed.isEmpty() -> FieldEdit.Clear
                else -> FieldEdit.Value(trimmed)
            }
        }

        /**
         * Switch on with a new date gives Value, and switch on with no date or the same date gives
         * Keep. Switch off gives Clear only if the switch started on.
         */
        fun dueDateEdit(
            original: LocalDate?,
            initialSwitchOn: Boolean,
            switchOn: Boolean,
            picked: LocalDate?,
        ): FieldEdit<LocalDate> = when {
            switchOn && picked != null && picked != original -> FieldEdit.Value(picked)
            switchOn -> FieldEdit.Keep
            !initialSwitchOn -> FieldEdit.Keep
            else -> FieldEdit.Clear
        }
    }
}
