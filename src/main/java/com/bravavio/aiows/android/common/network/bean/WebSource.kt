package com.bravavio.aiows.android.common.network.bean

import android.net.Uri
import com.google.gson.annotations.SerializedName
import java.util.Locale

data class WebSource(
    @SerializedName("title") val title: String,
    @SerializedName("url") val url: String
) {
    /**
     * Returns the URI if it is HTTP(S) with a non-blank host and no user info, otherwise null.
     */
    fun destination(): Uri? {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        // A missing scheme is null, which is not in the set, so relative URLs are rejected too.
        if (scheme !in setOf("http", "https")) return null
        val host = uri.host
        // URIs with embedded credentials are refused, so any user info makes the result null.
        if (host.isNullOrBlank() || uri.userInfo != null) return null
        return uri
    }
}
