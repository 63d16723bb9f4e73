/*
 * Produces a random version-4 UUID as 32 lowercase hex characters, with its hyphens stripped by
 * the non-alphanumeric pattern.
 */
package com.aliyun.emas.apm.util

import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

object UUIDUtils {
    private val NON_ALNUM_PATTERN = Pattern.compile("[^\\p{Alnum}]")

    fun getUUID(): String {
        val uuid = UUID.randomUUID().toString()
        return NON_ALNUM_PATTERN.matcher(uuid)
            .replaceAll("")
            .lowercase(Locale.ROOT)
    }
}
