package com.bravavio.aiows.android.trans.speaker

/**
 * 说话人展示的不可变值对象：显示名、角色徽标与名字来源。
 *
 * @param label 最终展示的名字。
 * @param badge 角色徽标，[SpeakerBadge.NONE] 时不显示。
 * @param labelSource 名字来源。
 */
data class SpeakerDisplay(
    val label: String,
    val badge: SpeakerBadge,
    val labelSource: SpeakerLabelSource,
) {
    /** 是否展示 AI 徽标（任何非 NONE 的角色徽标）。 */
    val showAiBadge: Boolean get() = badge != SpeakerBadge.NONE
}
