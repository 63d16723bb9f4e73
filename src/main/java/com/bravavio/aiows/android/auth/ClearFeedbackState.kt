/*
 * Resets feedback state in two steps: it dismisses the dialog on the main dispatcher, then deletes
 * attachments on the IO dispatcher.
 */
package com.bravavio.aiows.android.auth

import android.content.Context
import com.bravavio.aiows.android.common.feedback.FailureFeedback
import com.bravavio.aiows.android.common.feedback.FeedbackUploadWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 清理反馈弹窗与反馈附件 */
internal suspend fun clearFeedbackState(appContext: Context) {
    // 在主线程关闭反馈弹窗。
    withContext(Dispatchers.Main) {
        FailureFeedback.dismissForAccountChange()
    }
    // 在 IO 线程删除反馈附件。
    withContext(Dispatchers.IO) {
        // This starts only after the dismissal block finishes, because withContext suspends until
        // its block returns.
        FeedbackUploadWorker.clearAttachmentsForAccountChange(appContext)
    }
}
