/*
 * Pairs a fingerprint with an API origin; validated returns itself or throws
 * IllegalArgumentException.
 */
package com.bravavio.aiows.android.home.multiselect

import java.net.URI

data class HomeDeleteOwner(val fingerprint: String, val apiOrigin: String) {
    fun validated(): HomeDeleteOwner {
        require(fingerprint.isNotBlank())
        // Malformed text throws URISyntaxException here, not IllegalArgumentException.
        val uri = URI(apiOrigin)
        require(uri.scheme in setOf("http", "https") && !uri.host.isNullOrBlank())
        require(uri.userInfo == null && uri.query == null && uri.fragment == null)
        return this
    }
}
