/*
 * Reports an AI message by opening a mail app with a prefilled mailto link: subject and body come
 * from string resources and are URI-encoded into the query, and a launch failure ends in a logged
 * warning and an error toast instead of a crash.
 */
package com.bravavio.aiows.android.home.aichat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.utils.ToastHelper

import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/** 举报 AI 内容 = 发起邮件（mailto）。 */
object AiContentReporter {

  /** 审核团队邮箱。 */
  const val REPORT_EMAIL = "support@mailbox.example"

  private const val TAG = "AiContentReporter"

  /** 拼 mailto URI。编码函数由调用方注入，[send] 中传 [android.net.Uri.encode]。 */
  fun buildMailtoUri(
    email: String,
    subject: String,
    body: String,
    encode: (String) -> String
  ): String =
    "mailto:$email?subject=${encode(subject)}&body=${encode(body)}"

  /** 拉起邮件应用；失败时给错误 Toast（含邮箱地址），不崩。 */
  fun send(
    context: Context,
    messageText: String
  ) {
    val appVersion = "4.4.3"
    val subject = context.getString(R.string.ai_review_email_subject, appVersion)
    val body = context.getString(
      R.string.ai_review_email_body,
      OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
      messageText
    )
    // Encoding subject and body keeps characters such as & and ? in the text from splitting the
    // query.
    val uri = Uri.parse(buildMailtoUri(REPORT_EMAIL, subject, body, Uri::encode))
    try {
      // ACTION_SENDTO with a mailto URI targets mail handlers; with none installed startActivity
      // throws, which the catch below handles.
      context.startActivity(Intent(Intent.ACTION_SENDTO, uri))
    } catch (e: Exception) {
      // 无可用邮件应用等 → 错误 Toast 提示邮箱地址
      Log.w(TAG, "send failed: ${e.javaClass.simpleName}")
      ToastHelper.showError(context, context.getString(R.string.ai_review_no_email_app, REPORT_EMAIL))
    }
  }
}
