package com.bravavio.aiows.android.trans.view

/**
 * canDelete is computed from the constructor arguments unless passed explicitly; a blank prompt
 * does not count.
 */
data class FigAnalysisOption(
    val key: String,
    val label: String,
    val iconRes: Int,
    /** 分析模板 ID，可为 null */
    val templateId: String? = null,
    /** 自定义 Prompt 原文 */
    val promptContent: String? = null,
    /** 是否可删除（默认：有 templateId 或 promptContent 非空） */
    val canDelete: Boolean = templateId != null || !promptContent.isNullOrBlank(),
    val isLocal: Boolean = false,
)
