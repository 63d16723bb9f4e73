/*
 * Sends like, dislike and undo feedback for one AI message and reduces each outcome to Success or
 * Failure without touching UI. submitLike and submitDislike share submit, which calls
 * putMessageFeedback; cancel calls deleteMessageFeedback. Both paths reject a null or blank
 * messageId before any request and pass other exceptions through failureOf, whose code and offline
 * flag AiFeedbackErrorText turns into text.
 */
package com.bravavio.aiows.android.home.aichat

import android.util.Log

import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.HttpErrors
import com.bravavio.aiows.android.common.network.bean.MessageFeedbackRequest

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.rx3.await

/**
 * AI 回复·表态（赞/踩/撤销 + 踩因）网关。
 *
 * 网关只负责发请求并把成败讲清楚，不碰 UI。
 *
 * 点赞/踩 → `putMessageFeedback`；撤销 → `deleteMessageFeedback`。
 *
 * 错误走 Logcat，TAG 为 `AiFeedbackGateway`。
 */
object AiFeedbackGateway {

  private const val TAG = "AiFeedbackGateway"

  /**
   * 原因详述软上限，供输入框 `maxLength` + 计数文案用；本网关不在本地截断。
   */
  const val DETAIL_MAX_LENGTH = 2000

  /** 点赞。 */
  suspend fun submitLike(messageId: String?): AiFeedbackResult =
    submit(messageId, MessageFeedbackRequest(rating = "like"))

  /**
   * 踩：rating + reason + detail 在同一次请求中提交；detail 为空白时不传。
   * 不对 detail 做长度校验。
   */
  suspend fun submitDislike(messageId: String?, reason: AiFeedbackReason, detail: String?): AiFeedbackResult =
    submit(
      messageId,
      MessageFeedbackRequest(
        rating = "dislike",
        reason = reason.wireValue,
        detail = if (detail.isNullOrBlank()) null else detail
      )
    )

  /** 撤销 = 清空表态（赞/踩任一）。 */
  suspend fun cancel(messageId: String?): AiFeedbackResult {
    // A missing id yields Failure with no code and offline false, which AiFeedbackErrorText shows
    // as the generic error.
    if (messageId.isNullOrBlank()) {
      Log.w(TAG, "撤销表态放弃：messageId 缺失")
      return AiFeedbackResult.Failure(null, offline = false)
    }
    try {
      ApiClient.apiService.deleteMessageFeedback(messageId).await()
    } catch (e: CancellationException) {
      // Cancellation is rethrown so that cancelling the calling coroutine still stops it rather
      // than being reported as a failure.
      throw e
    } catch (e: Exception) {
      return failureOf("撤销表态", messageId, e)
    }
    Log.i(TAG, "撤销表态成功：messageId=$messageId")
    return AiFeedbackResult.Success
  }

  private suspend fun submit(messageId: String?, request: MessageFeedbackRequest): AiFeedbackResult {
    if (messageId.isNullOrBlank()) {
      Log.w(TAG, "表态放弃：messageId 缺失 rating=${request.rating}")
      return AiFeedbackResult.Failure(null, offline = false)
    }
    try {
      // Any exception from the call or await other than cancellation, including a failed HTTP status,
      // becomes a Failure; only cancellation propagates from the suspend call.
      val resp = ApiClient.apiService.putMessageFeedback(messageId, request).await()
      // The response fields are read null-safely for logging, so a response without data still
      // counts as success.
      Log.i(
        TAG,
        "表态成功：messageId=$messageId rating=${request.rating} 回包 rating=${resp.data?.rating} reason=${resp.data?.reason}"
      )
      return AiFeedbackResult.Success
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      return failureOf("表态 rating=${request.rating} reason=${request.reason}", messageId, e)
    }
  }

  /** 把异常收敛为 [AiFeedbackResult.Failure]，并按 feedback/invalid-* 区分日志级别。 */
  private fun failureOf(action: String, messageId: String?, e: Exception): AiFeedbackResult.Failure {
    // An exception with no parsed business error counts as offline, so the Failure is either
    // (code, false) or (null, true); the two feedback/invalid-* codes log at error level and all
    // others as warnings.
    val biz = HttpErrors.businessError(e)
    if (biz?.code == "feedback/invalid-value" || biz?.code == "feedback/invalid-target") {
      Log.e(TAG, "$action 被拒(端上 bug)：messageId=$messageId code=${biz?.code}")
    } else {
      Log.w(TAG, "$action 失败：messageId=$messageId code=${biz?.code} ${e.javaClass.simpleName} ${e.message}")
    }
    return AiFeedbackResult.Failure(biz?.code, offline = biz == null)
  }
}
