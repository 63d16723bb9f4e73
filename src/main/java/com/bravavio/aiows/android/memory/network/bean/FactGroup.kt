package com.bravavio.aiows.android.memory.network.bean

/**
 * 单场会议下聚合的一组 fact。
 */
data class FactGroup(
    val meetingCardId: String?,
    val meetingTitle: String,
    val personName: String,
    val facts: List<FactBean>,
    val latestOccurredAt: String?,
)
