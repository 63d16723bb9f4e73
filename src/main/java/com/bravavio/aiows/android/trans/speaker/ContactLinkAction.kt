package com.bravavio.aiows.android.trans.speaker

import com.bravavio.aiows.android.voiceprint.LearningIntentSubmission

/**
 * 一条待提交的联系人关联动作：把联系人 [contactId] 关联到说话人，并附带声纹学习请求 [submission]。
 */
data class ContactLinkAction(
    val contactId: String,
    val submission: LearningIntentSubmission,
)
