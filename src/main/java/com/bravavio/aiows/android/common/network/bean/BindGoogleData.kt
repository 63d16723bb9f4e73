/*
 * Google binding payload, mirroring the Apple one without its private-email flag. Every property
 * defaults to null.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class BindGoogleData(
    @SerializedName("google_email")
    val googleEmail: String? = null,
    @SerializedName("bound_at")
    val boundAt: String? = null,
    val action: String? = null,
    val identities: IdentitiesData? = null
)
