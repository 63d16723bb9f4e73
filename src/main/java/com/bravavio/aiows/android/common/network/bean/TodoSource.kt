package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * A source value other than these two parses as null despite the non-null field.
 */
enum class TodoSource {
    @SerializedName("manual") MANUAL,
    @SerializedName("meeting") MEETING
}
