/*
 * Carries the payload of an Apple binding reply. Gson maps the snake_case JSON keys onto these
 * properties.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable with a null default, so an absent key leaves it null.
 */
data class BindAppleData(
    @SerializedName("apple_email")
    val appleEmail: String? = null,
    @SerializedName("apple_private_email")
    val applePrivateEmail: Boolean? = null,
    @SerializedName("bound_at")
    val boundAt: String? = null,
    val action: String? = null,
    val identities: IdentitiesData? = null
)
