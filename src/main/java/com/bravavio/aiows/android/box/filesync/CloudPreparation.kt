/*
 * Builds the selection input from every stored card-file row and the recording session resolved
 * for the source file. Segment sizes and keys come from that session, then rows are narrowed to
 * ones matching the token's owner fingerprint, marked local-only and expected, with no-audio
 * proofs gathered on the way and only keys whose phone copy verifies kept.
 */
package com.bravavio.aiows.android.box.filesync

import android.app.Activity
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

// collects the session's local-only files, their no-audio proofs and the
// keys whose phone copies are verified, then hands them to the selections.
internal suspend fun prepareLocalRecordingCloud(
        activity: Activity,
        source: CardFileInfoEntity,
        token: AccountEpochToken,
): LocalRecordingCloudPreparation {
  val database = HeraLedgerDatabase.getInstance(activity)
  val candidates = database.cardFileInfoEntityDao().queryAll()
  val session = LocalRecordingCloudAction.session(activity, source, token)
  // If two segments share a key, associate keeps the later size; with no session the map is empty,
  // so verifiedPhoneCopy receives a null expected size.
  val expectedSizes = session?.request?.segments?.associate { it.deviceFileKey to it.fileSize }
          ?: emptyMap()
  // Without a session only the source's own key is expected, and a source with no key gives an
  // empty set, so no row passes the filter.
  val expectedKeys =
          session?.request?.segments?.mapTo(linkedSetOf()) { it.deviceFileKey }
                  ?: setOfNotNull(source.deviceFileKey)
  val noAudio = linkedMapOf<String, String>()
  // The onEach step runs before the phone-copy filter, so a row's no-audio proof is recorded even
  // when its phone copy then fails verification.
  val phone =
          candidates
                  .filter { candidate ->
                    candidate.ownerFingerprint == token.ownerFingerprint &&
                            candidate.isLocalOnly &&
                            candidate.deviceFileKey in expectedKeys
                  }
                  .onEach { candidate ->
                    LocalRecordingCloudAction.verifiedNoAudioProof(activity, candidate, token)
                            ?.let { cardId -> noAudio[requireNotNull(candidate.deviceFileKey)] = cardId }
                  }
                  .filter { candidate ->
                    LocalRecordingCloudAction.verifiedPhoneCopy(
                            activity,
                            candidate,
                            token,
                            candidate.deviceFileKey?.let(expectedSizes::get),
                    )
                  }
                  .mapNotNullTo(linkedSetOf()) { candidate -> candidate.deviceFileKey }
  // The selections receive every row from queryAll, not just the filtered keys.
  return LocalRecordingCloudSelections.prepare(
          source = source,
          rows = candidates,
          session = session,
          knownSessionSource = LocalRecordingCloudAction.knownSessionSource(activity, source, token),
          availableLocalKeys = phone,
          noAudioProofIds = noAudio,
  )
}
