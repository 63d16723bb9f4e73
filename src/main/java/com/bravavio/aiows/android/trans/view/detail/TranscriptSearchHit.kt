package com.bravavio.aiows.android.trans.view.detail

/** 搜索命中：[segmentIndex] 为段下标；start/end 为该段文本内的起止偏移。 */
data class TranscriptSearchHit(val segmentIndex: Int, val start: Int, val end: Int)
