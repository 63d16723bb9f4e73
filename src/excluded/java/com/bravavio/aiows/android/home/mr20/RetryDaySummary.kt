package com.bravavio.aiows.android.home.mr20

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.MutationAuthorization
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.rx3.await

/**
 * Retries one day's summary and applies it only while the controller still matches this date,
 * owner snapshot and policy; any later change makes every step below a no-op.
 */
private suspend fun retryDaySummary(
  requestedDate: LocalDate,
  language: String,
  id: String,
  fingerprint: String,
  token: AccountEpochToken,
  controller: Mr20DayPreviewController,
  owner: AccountEpochGate.Snapshot,
  policy: String,
) {
  fun current(): Boolean = retryDaySummaryCurrent(requestedDate, controller, owner, policy)

  fun finish() {
    if (current()) {
      controller.summaryRetryJob = null
      controller.render(false)
    }
  }

  // The mutation authorization is rechecked at send time, so a stale owner or withdrawn AI consent
  // blocks the request even after it was built.
  try {
    val response = ApiClient.apiService.retryRecordingDay(
      date = requestedDate.toString(),
      timeZone = ZoneId.systemDefault().id,
      language = language,
      timeoutSeconds = 3,
      body = mapOf(
        "client_request_id" to id,
        "source_fingerprint" to fingerprint,
      ),
      token = token,
      mutationAuthorization = MutationAuthorization { current() && AiConsentGate.isAccepted() },
    ).await()
    // The await can outlive a date or account switch; results for a superseded request are
    // dropped.
    if (!current()) return
    val data = requireNotNull(response.data)
    // A response for another date, zone or language is treated as a failure rather than cached
    // under the wrong key.
    check(
      response.success &&
        data.date == requestedDate.toString() &&
        data.timeZone == ZoneId.systemDefault().id &&
        data.language == language
    )
    controller.dayCache.updateSummary(requestedDate, data.summary)
    controller.dayPages = controller.dayCache.pages(requestedDate)
    controller.dayCache.get(requestedDate)?.let(controller::applyDay)
    controller.summaryRetryRequest = null
    controller.requestRefresh()
  } catch (error: CancellationException) {
    throw error
  } catch (_: Exception) {
    if (current()) {
      controller.refreshFailed = true
    }
  } finally {
    finish()
  }
}
