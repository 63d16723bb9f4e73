/*
 * Creates and checks ids shaped as cr_ plus 32 lowercase hex digits.
 */
package com.bravavio.aiows.android.common.feedback

import java.util.UUID

object FeedbackReportId {
    private val VALID = Regex("""cr_[0-9a-f]{32}""")

    /**
     * Dropping a UUID's hyphens leaves exactly 32 hex digits.
     */
    fun create(uuid: () -> String = { UUID.randomUUID().toString() }): String =
        "cr_" + uuid().lowercase().filter { it in '0'..'9' || it in 'a'..'f' }.take(32)

    fun isValid(value: String?): Boolean = value != null && VALID.matches(value)
}
