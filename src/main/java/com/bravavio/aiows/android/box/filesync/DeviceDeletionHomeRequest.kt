/*
 * Carries a Home device-deletion request and validates it without throwing; any parse exception
 * yields false.
 */
package com.bravavio.aiows.android.box.filesync

import java.net.URI
import java.util.UUID

/** Device-deletion request from Home, checked by [isValid]. */
data class DeviceDeletionHomeRequest(
    val id: String,
    val apiOrigin: String,
) {
    fun isValid(): Boolean = runCatching {
            val uri = URI(apiOrigin)
            // The id must equal its canonical UUID form, so uppercase ids fail. apiOrigin needs an
            // http or https scheme and a host, with no user info, query or fragment.
            UUID.fromString(id).toString() == id && uri.scheme in setOf("http", "https") &&
                !uri.host.isNullOrBlank() && uri.userInfo == null && uri.query == null &&
                uri.fragment == null
        }.getOrDefault(false)
}
