package com.bravavio.aiows.android.common.network.bean

/**
 * 转写语言选项
 */
data class TranscriptionLanguageOption(
    val code: String? = null,
    val name: String? = null
)
