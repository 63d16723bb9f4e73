package com.bravavio.aiows.android.trans.view

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviews

/**
 * 通过 LongRecordingReviews 解析本次打开应绑定的本地音频路径；
 * Intent 中没有传入路径时按空字符串处理。
 */
internal suspend fun AudioPlayV3Activity.localReviewPathFor(
    versionKey: String,
    sessionKey: String,
    accountEpoch: AccountEpochToken,
    lifecycle: Long,
): String = LongRecordingReviews.resolveLocalReviewPath(
    context = applicationContext,
    versionKey = versionKey,
    sessionKey = sessionKey,
    explicitPath = intent.getStringExtra("extra_local_review_path").orEmpty(),
    accountEpoch = accountEpoch,
    lifecycleToken = lifecycle,
)
