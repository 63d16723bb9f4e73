/*
 * Finds the review entry tied to the current explicit reimport for one device file key. It
 * prepares the explicit-reimport state for the key, then scans the owner's review ledger, skipping
 * discarded, retired or unrelated entries and testing each remaining entry's stored session
 * request through ownsCurrentIntent.
 */
package com.bravavio.aiows.android.box.filesync

import android.app.Activity
import com.google.gson.Gson
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviewEntry
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviews

// finds the single live review entry for this key whose reimport request
// still owns the current explicit reimport intent; null when none or
// several match.
private suspend fun reimportEntryLookup(
        activity: Activity,
        token: AccountEpochToken,
        key: String,
): LongRecordingReviewEntry? {
  // This runs before the scan, so every ownsCurrentIntent check below comes after it.
  Mr20ExplicitReimports.prepare(activity, token.ownerFingerprint, deviceFileKey = key)
  return LongRecordingReviews.ledger(activity).entries(token.ownerFingerprint)
          .singleOrNull { entry ->
        if (entry.discarded || entry.retired || key !in entry.deviceFileKeys) return@singleOrNull false
        // An entry with no request JSON, or whose request lacks a reimportRequestId, counts as no
        // match; if two live entries both pass, singleOrNull returns null.
        entry.sessionRequestJson?.let { requestJson ->
          Gson().fromJson(requestJson, RecordingSessionRequest::class.java)
                  .takeIf { request -> request.reimportRequestId != null }
                  ?.let { request ->
                    Mr20ExplicitReimports.ownsCurrentIntent(
                            activity = activity,
                            ownerFingerprint = token.ownerFingerprint,
                            deviceFileKey = key,
                            reimportRequestId = request.reimportRequestId!!,
                    )
                  } ?: false
        } ?: false
      }
}
