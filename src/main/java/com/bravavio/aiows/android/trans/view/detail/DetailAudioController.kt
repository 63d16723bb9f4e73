/*
 * Resolves which audio the recording detail page should play, binds it to the transcript player,
 * and caches remote audio to a local file with at most one tracked download per activity.
 * bindAudioSource resolves a path in the background and either gives it to the player or sets a
 * no-audio hint, and an http path also starts background caching. ensureRemoteCached reuses or
 * replaces the shared pendingDownload, downloads into a ".part" file on IO, and renames it into
 * place through publishAudioFile. Every result is dropped when the account, card id, audio source
 * or revision has changed since the request began.
 */
package com.bravavio.aiows.android.trans.view.detail

import android.system.Os
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.log.DiagnosticToken
import com.bravavio.aiows.android.common.network.bean.AudioRefData
import com.bravavio.aiows.android.trans.CloudDeviceMeetingPolicy
import com.bravavio.aiows.android.trans.RecordingAudioCache
import com.bravavio.aiows.android.trans.RecordingAudioSource
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 详情页音频源与播放器绑定收口：同时在 Activity 级别串行化 [RecordingAudioCache] 的下载和发布，避免刷新或播放器重建时重复下载。
 */
class DetailAudioController(private val activity: RecordingDetailV3Activity) {
  /**
   * Captured once at construction; when null, every entry point returns null, false or nothing and
   * isOwnerCurrent is false.
   */
  private val owner: AccountEpochToken? = RecordingAudioSource.captureAccount(activity)
  /**
   * Null when owner is null, in which case downloadAudioToFile reports failure.
   */
  private val audioCache by lazy { owner?.let { RecordingAudioCache(activity, it) } }
  private var pendingDownload: PendingDownload? = null
  /**
   * Incremented by each bind; a launched bind applies its result only while no later bind has
   * started, e.g. binds 1 and 2 overlap and bind 1 finishing last sees 2 and discards its path.
   */
  private var bindingVersion = 0L

  val isOwnerCurrent: Boolean get() = owner != null && RecordingAudioSource.isCurrent(activity, owner)

  /**
   * Prefers a fully cached remote file for the current card and revision, then falls back to
   * resolvePlayablePath with the same cache scope.
   */
  fun resolvePlayableAudioPath(): String? {
    if (!isOwnerCurrent) return null
    val audioRef = activity.mCard?.payload?.info?.audioRef
    val cardId = activity.mCard?.card_id ?: activity.mCardId
    // The scope is keyed by card id, revision and audio ref; a null or blank updated_at gives no
    // scope.
    val cacheScope = activity.mCard?.updated_at?.takeIf { it.isNotBlank() }?.let {
      RecordingAudioSource.cloudCacheScope(cardId, it, audioRef)
    }
    owner?.let { token ->
      RecordingAudioSource.completeRemoteCache(activity, audioRef, token, cacheScope)?.absolutePath?.let { return it }
    }
    return RecordingAudioSource.resolvePlayablePath(activity, audioRef, cacheScope)
  }

  fun bindAudioSource() {
    val captureOwner = owner ?: return
    val cardId = activity.mCard?.card_id ?: activity.mCardId
    // A copy() snapshot of the ref, so later sameSource checks compare against the source as it
    // was when the bind began.
    val audioRef = activity.mCard?.payload?.info?.audioRef?.copy()
    val revision = activity.mCard?.updated_at
    val version = ++bindingVersion
    activity.lifecycleScope.launch {
      val path = RecordingAudioSource.resolveForCard(activity, cardId, audioRef, captureOwner, revision)
      // Drops results from superseded binds or from a page that now shows another card, source,
      // revision or account.
      if (version != bindingVersion || !isPageCurrent(cardId, audioRef, revision)) return@launch
      val player = activity.transcriptController.transcriptPlayer
      if (path != null) {
        player.clearNoAudioSource()
        player.setLocalAudioPath(path)
        // An http path means streaming, so caching starts in the background and the player can
        // later switch to the local file.
        if (path.startsWith("http", ignoreCase = true)) cacheRemoteAudioIfNeeded(audioRef)
      } else {
        // Picks the message from the meeting task status first, then from the sample flag, then
        // from the unsaved-audio indicator.
        val noAudioRes = when (activity.mCard?.payload?.temp?.meetingTaskStatusText) {
          "DEVICE_MEETING_NO_AUDIO" -> R.string.device_meeting_no_audio
          "DEVICE_MEETING_WAITING_AUDIO" -> R.string.device_meeting_waiting_audio
          "DEVICE_MEETING_FINALIZING" -> R.string.device_meeting_finalizing
          "DEVICE_MEETING_RECORDING" -> R.string.device_meeting_recording
          else -> if (activity.isSampleCard) {
            R.string.sample_recording_not_playable
          } else {
            val indicators = CloudDeviceMeetingPolicy.indicators(activity.mCard?.payload?.info)
            if (CloudDeviceMeetingPolicy.Indicator.UNSAVED_AUDIO in indicators) {
                R.string.device_meeting_recording_not_saved
            } else {
                R.string.recording_file_missing
            }
          }
        }
        // Only device-meeting and unsaved states show a persistent hint; a missing file or sample
        // card is reported only through the toast below.
        player.setSourceStatusHint(if (
            noAudioRes == R.string.recording_file_missing ||
            noAudioRes == R.string.sample_recording_not_playable
        ) {
            null
        } else {
            activity.getString(noAudioRes)
        })
        // The toast uses the same resource chosen above.
        player.setNoAudioSource { Toast.makeText(activity, noAudioRes, Toast.LENGTH_SHORT).show() }
      }
    }
  }

  /**
   * All four conditions must hold; when revision is omitted it defaults to the current updated_at,
   * so the revision check always passes.
   */
  fun isPageCurrent(
      cardId: String,
      ref: AudioRefData?,
      revision: String? = activity.mCard?.updated_at
  ): Boolean {
    return isOwnerCurrent &&
        (activity.mCard?.card_id ?: activity.mCardId) == cardId &&
        RecordingAudioSource.sameSource(activity.mCard?.payload?.info?.audioRef, ref) &&
        activity.mCard?.updated_at == revision
  }

  /**
   * Returns a local path as a File directly; a remote path waits for the cache download and gives
   * null if it fails or the page changed.
   */
  suspend fun prepareAudioFile(cardId: String, ref: AudioRefData?): File? {
    val captureOwner = owner ?: return null
    val revision = activity.mCard?.updated_at
    val path =
        RecordingAudioSource.resolveForCard(activity, cardId, ref, captureOwner, revision)
            ?: return null
    if (!isPageCurrent(cardId, ref, revision)) return null
    if (!path.startsWith("http", ignoreCase = true)) return File(path)
    return ensureRemoteCached(ref, revision)
  }

  /**
   * Starts caching without waiting for it; the player swaps to the local file only if the page is
   * still current and the player exists.
   */
  fun cacheRemoteAudioIfNeeded(audioRef: AudioRefData?) {
    audioRef ?: return
    val ref = audioRef.copy()
    val cardId = activity.mCard?.card_id ?: activity.mCardId
    val revision = activity.mCard?.updated_at
    activity.lifecycleScope.launch {
      val file = ensureRemoteCached(ref, revision) ?: return@launch
      if (
          isPageCurrent(cardId, ref, revision) &&
              activity.transcriptController.isPlayerInitialized
      ) {
        activity.transcriptController.transcriptPlayer.swapToLocalIfBuffering(file.absolutePath)
      }
    }
  }

  /**
   * The whole body runs on the main thread, so reads and writes of pendingDownload and page state
   * happen one at a time there.
   */
  private suspend fun ensureRemoteCached(
      ref: AudioRefData?,
      revision: String? = activity.mCard?.updated_at
  ): File? = withContext(Dispatchers.Main.immediate) {
    val token = owner ?: return@withContext null
    val currentAudioRef = activity.mCard?.payload?.info?.audioRef?.copy() ?: return@withContext null
    val currentCardId = activity.mCard?.card_id ?: activity.mCardId
    // The request must still match the page's source and revision, otherwise nothing is
    // downloaded.
    if (!RecordingAudioSource.sameSource(ref, currentAudioRef)) return@withContext null
    if (activity.mCard?.updated_at != revision) return@withContext null
    val cacheScope =
        activity.mCard?.updated_at?.takeIf { it.isNotBlank() }?.let {
          RecordingAudioSource.cloudCacheScope(currentCardId, it, currentAudioRef)
        }
    val resource =
        RecordingAudioSource.remoteResource(activity, currentAudioRef, token, cacheScope)
            ?: return@withContext null
    // A complete cached file is returned without starting or joining any download.
    RecordingAudioSource.completeRemoteCache(activity, currentAudioRef, token, cacheScope)?.let {
      return@withContext it
    }
    val url = currentAudioRef.cloudUrl ?: return@withContext null
    // Joins the tracked download when it has the same resource and url and is not cancelled;
    // otherwise cancels it and starts a replacement.
    var active =
        pendingDownload?.takeIf { it.resource == resource && it.url == url && !it.job.isCancelled }
            ?: run {
              pendingDownload?.job?.cancel()
              PendingDownload(
                      resource = resource,
                      url = url,
                      job =
                          activity.lifecycleScope.async(Dispatchers.IO) {
                            // The target is resolved again inside the job before writing.
                            val target =
                                RecordingAudioSource.remoteResource(activity, currentAudioRef, token, cacheScope)
                                    ?.target ?: return@async false
                            val downloadUrl = currentAudioRef.cloudUrl ?: return@async false
                            // 先下载到临时文件，仍是当前页面时再发布到目标位置
                            val scratch = File(target.path + ".part")
                            // The scratch file is renamed into place only after a successful
                            // download and only if the page still shows the same card, source and
                            // revision, so the target never holds a partial or stale file.
                            // The page check and the rename run together on the main thread, so
                            // the page cannot change between them.
                            (downloadAudioToFile(downloadUrl, scratch) &&
                                withContext(Dispatchers.Main.immediate) {
                                  isPageCurrent(currentCardId, currentAudioRef, revision) &&
                                      publishAudioFile(scratch, target)
                                }).also { if (!it) scratch.delete() }
                          }
                  )
                  .also { pendingDownload = it }
            }
    var result: File? = null
    // Loops so a caller whose download was cancelled and replaced can wait on the replacement.
    while (true) {
      active =
          try {
            val ok = active.job.await()
            Log.d(
                "RecordingDetailV3",
                "cacheRemoteAudio finished ok=$ok resource=${DiagnosticToken.fileToken(resource.identity)}"
            )
            // The job may belong to another caller, so success also requires the cached file to
            // exist and the owner and revision to be unchanged.
            val cachedFile = RecordingAudioSource.completeRemoteCache(activity, currentAudioRef, token, cacheScope)
            result =
                if (
                    cachedFile == null ||
                        !ok ||
                        !isOwnerCurrent ||
                        activity.mCard?.updated_at != revision
                ) {
                  null
                } else {
                  cachedFile
                }
            break
          } catch (cancellation: CancellationException) {
            // Rethrows if the calling coroutine itself was cancelled; only a cancelled download
            // job goes on to the checks below.
            currentCoroutineContext().ensureActive()
            if (
                isOwnerCurrent &&
                    activity.mCard?.updated_at == revision &&
                    RecordingAudioSource.completeRemoteCache(activity, currentAudioRef, token, cacheScope) != null
            ) {
              // The file was completed before the cancellation, so it is returned as is.
              return@withContext resource.target
            }
            // 被同一资源的新下载取代时改为等待新的下载
            pendingDownload?.takeIf { it !== active && it.resource == resource } ?: throw cancellation
          } finally {
            // Clears the slot only if it still holds this finished download, so a newer
            // replacement stays tracked.
            if (pendingDownload === active && active.job.isCompleted) pendingDownload = null
          }
    }
    result
  }

  private suspend fun downloadAudioToFile(url: String, target: File): Boolean {
    return audioCache?.downloadToFile(url, target) ?: false
  }

  /** 原子发布录音；仅当开始时的账号代际仍为当前时才把 scratch 重命名为目标文件。 */
  fun publishAudioFile(scratch: File, target: File): Boolean {
    val token = owner ?: return false
    // The rename runs only while the account epoch captured at construction is still current, and
    // the scratch file sits in the target's directory, so the target is replaced in one step.
    return AccountEpochGates.get(activity).commitIfCurrent(token) {
      Os.rename(scratch.absolutePath, target.absolutePath)
    }
  }

  /**
   * Resource and url decide whether a new request can join this job; the job's result reports
   * whether the file was published.
   */
  private data class PendingDownload(
      val resource: RecordingAudioSource.RemoteResource,
      val url: String,
      val job: Deferred<Boolean>
  )
}
