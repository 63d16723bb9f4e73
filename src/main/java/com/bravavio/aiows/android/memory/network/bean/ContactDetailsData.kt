package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName

/**
 * 联系人详情接口的 `data` 载荷。
 */
data class ContactDetailsData(
    @SerializedName("contact") val contact: ContactBean?,
)
