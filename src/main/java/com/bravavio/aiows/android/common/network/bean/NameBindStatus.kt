package com.bravavio.aiows.android.common.network.bean

/** Device name 绑定状态 */
data class NameBindStatus(
    val device_name: String,
    val bound_by_self: Boolean,
    val bound_by_other: Boolean
)
