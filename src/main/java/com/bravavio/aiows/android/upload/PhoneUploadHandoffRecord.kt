/*
 * A version-1 handoff record whose attempts map attempt ids to outcomes; it checks structural
 * validity and whether discard is allowed.
 */
package com.bravavio.aiows.android.upload

internal data class PhoneUploadHandoffRecord(
    val version: Int,
    val source: PhoneUploadHandoffSource,
    val originallyUnsent: Boolean?,
    val attempts: Map<String, PhoneUploadHandoffOutcome>,
) {
    fun valid(): Boolean =
        version == 1 &&
            source.valid() &&
            attempts.keys.all(String::isNotBlank)

    /**
     * True only when originallyUnsent is true and every attempt is REJECTED_NO_WRITE; null counts
     * as false, and an empty attempts map permits discard.
     */
    val permitsDiscard: Boolean
        get() = originallyUnsent == true &&
            attempts.values.all { it == PhoneUploadHandoffOutcome.REJECTED_NO_WRITE }
}
