package com.bravavio.aiows.android.common.utils

/** 文本内查找的一处命中。 */
data class TextFindHit(val itemIndex: Int, val start: Int, val end: Int)
