/*
 * Plain value holder for one confirm action; contactLinks defaults to empty, and isEmpty tells a
 * caller whether there is anything to submit.
 */
package com.bravavio.aiows.android.trans.speaker

/**
 * 一次"确定"产出的提交批：
 * - [renames]：`speaker_id→新名`。
 * - [confirmNameSpeakerIds] / [confirmRoleSpeakerIds]：要确认当前名 / 当前角色的 speaker 集合。
 * - [contactLinks]：`speaker_id→联系人关联动作`。
 */
data class BatchSubmitPlan(
    val renames: Map<String, String>,
    val confirmNameSpeakerIds: List<String>,
    val confirmRoleSpeakerIds: List<String>,
    val contactLinks: Map<String, ContactLinkAction> = emptyMap(),
) {
    /**
     * All four collections must be empty; a plan that holds only contactLinks still counts as
     * non-empty.
     */
    val isEmpty: Boolean
        get() = renames.isEmpty() && confirmNameSpeakerIds.isEmpty() && confirmRoleSpeakerIds.isEmpty()
            && contactLinks.isEmpty()
}
