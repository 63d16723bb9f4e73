/*
 * Parent card kinds, matched by Gson to the lowercase JSON strings.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

enum class TodoParentType {
    @SerializedName("todo") TODO,
    @SerializedName("transcript") TRANSCRIPT
}
