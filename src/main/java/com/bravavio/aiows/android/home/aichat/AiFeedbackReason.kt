/*
 * Lists the dislike reasons, pairing each label resource with the reason string submitDislike
 * sends.
 */
package com.bravavio.aiows.android.home.aichat

import com.bravavio.aiows.android.R

/**
 * 踩的原因档位：[labelRes] 为显示文案，[wireValue] 为传后端的 reason 字面量。
 */
enum class AiFeedbackReason(val labelRes: Int, val wireValue: String) {
  /**
   * The request carries wireValue rather than the constant name, so constants can be renamed
   * without changing what is sent.
   */
  NO_ANSWER(R.string.ai_feedback_reason_no_answer, "didnt_answer"),
  MISSED_POINT(R.string.ai_feedback_reason_missed_point, "missed_the_point"),
  TOO_GENERIC(R.string.ai_feedback_reason_too_generic, "too_generic"),
  NOT_HELPFUL(R.string.ai_feedback_reason_not_helpful, "not_helpful"),
  IGNORED_MEETINGS(R.string.ai_feedback_reason_ignored_meetings, "ignored_past_meetings"),
  OTHER(R.string.ai_feedback_reason_other, "other");
}
