package com.bravavio.aiows.android.trans.speaker

/**
 * 左栏的一条聚类（cluster），可含一个或多个 [BatchSpeakerMember]。
 */
data class BatchSpeakerRow(
    /** 行的稳定键。 */
    val rowId: String,
    val members: List<BatchSpeakerMember>,
    /** 当前展示的名字。 */
    val label: String,
    /** 文字来源。 */
    val labelSource: SpeakerLabelSource,
    /** 徽章类型。 */
    val badge: SpeakerBadge,
    /** 胶囊底色。 */
    val labelColor: Int,
    /** 声纹学习结果文案，没有则为 null。 */
    val learningResult: String? = null,
) {
    /** 文字来自名字且带徽章时为 true。 */
    val hasSuggestion: Boolean
        get() = labelSource == SpeakerLabelSource.NAME && badge != SpeakerBadge.NONE
}
