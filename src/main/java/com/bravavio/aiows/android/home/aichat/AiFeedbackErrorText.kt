/*
 * Maps a feedback failure to a user-facing string resource, checking offline before the code, so
 * an offline failure never shows the not-found text.
 */
package com.bravavio.aiows.android.home.aichat

import com.bravavio.aiows.android.R

/** 失败原因 → 给用户看的文案（不暴露码/堆栈）。 */
object AiFeedbackErrorText {

  fun of(failure: AiFeedbackResult.Failure): Int =
    when {
      failure.offline -> R.string.ai_feedback_err_offline
      failure.code == "message/not-found" -> R.string.ai_feedback_err_not_found
      else -> R.string.ai_feedback_err_generic
    }
}
