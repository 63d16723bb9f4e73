/*
 * Gson-mapped, Java-serializable holder for a mutable, nullable is_private flag.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Defaults to null, so an unset flag stays distinct from false.
 */
data class CustomData(
    @SerializedName("is_private")
    var isPrivate: Boolean? = null,
) : Serializable
