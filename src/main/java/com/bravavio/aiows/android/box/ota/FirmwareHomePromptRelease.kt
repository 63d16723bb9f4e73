/*
 * Describes one firmware release and derives a hex SHA-256 receipt that binds it to an
 * environment, owner, device type and MAC.
 */
package com.bravavio.aiows.android.box.ota

import java.security.MessageDigest

/**
 * The URL enters the receipt only when md5 is null or blank, so a release with a checksum keeps
 * the same receipt if only its URL changes.
 */
internal data class FirmwareHomePromptRelease(
    val component: String,
    val version: String,
    val sequence: Long,
    val md5: String?,
    val size: Long?,
    val url: String
) {
    // Each field is length-prefixed before hashing so adjacent values cannot run together.
    fun receipt(environment: String, owner: String, deviceType: String, mac: String): String =
        MessageDigest.getInstance("SHA-256").digest(
            listOf(
                "v1", environment.trimEnd('/'), owner, deviceType, mac.uppercase(), component,
                version, sequence.toString(), md5.orEmpty().trim().lowercase(), size?.toString().orEmpty(),
                if (md5.isNullOrBlank()) url else ""
            ).joinToString("") { "${it.length}:$it" }.toByteArray(Charsets.UTF_8)
        ).joinToString("") { "%02x".format(it) }
}
