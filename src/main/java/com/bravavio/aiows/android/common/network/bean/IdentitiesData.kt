/*
 * Gson-mapped account identity record: snake_case JSON keys map to camelCase properties through
 * SerializedName, and every field is nullable with a null default.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * A key missing from the JSON leaves its property null.
 */
data class IdentitiesData(
    @SerializedName("user_id") val userId: String? = null,
    val email: String? = null,
    val phone: String? = null,
    @SerializedName("auth_method") val authMethod: String? = null,
    @SerializedName("google_bound") val googleBound: Boolean? = null,
    @SerializedName("google_email") val googleEmail: String? = null,
    @SerializedName("apple_bound") val appleBound: Boolean? = null,
    @SerializedName("apple_email") val appleEmail: String? = null,
    @SerializedName("apple_private_email") val applePrivateEmail: Boolean? = null,
)
