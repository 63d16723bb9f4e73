/*
 * Records audio from a PCM input on a background thread through an OpusRecorderTask, allowing one
 * task at a time. startRecorder checks the microphone permission and captures an account-epoch
 * token. It then wraps the caller's callbacks so they pass through only while that recording's
 * generation is still current and the token is still valid. cancelRecorder silences a running task
 * by bumping the generation, while stopRecorder only asks it to stop. Each recording writes into
 * its own folder, which is deleted unless the caller takes it over.
 */
package com.bravavio.aiows.android.common.google

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.HybridAuthManager
import java.io.File
import java.util.UUID

/**
 * 手机麦克风录制
 */
class PhoneRecorder(
  val appContext: Context,
  val isRecorderRealTime: Boolean,
  private val input: () -> RecorderPcmInput,
) {
  /**
   * Non-null while a task runs, which makes startRecorder refuse a second recording; it is cleared
   * on the main thread in onRecorderClosed.
   */
  private var opusRecorderTask: OpusRecorderTask? = null
  /**
   * Each start and each cancel increments this; a recording's callbacks compare their captured
   * value against it.
   */
  @Volatile private var recordingGeneration = 0L
  private val main = Handler(Looper.getMainLooper())

  constructor(appContext: Context, isRecorderRealTime: Boolean = false) :
    this(appContext, isRecorderRealTime, { MicrophonePcmInput() })

  fun getAppPath(): String {
    return appContext.getExternalFilesDir("audioFile")?.absolutePath + File.separator
  }

  fun startRecorder(activity: Activity, recorderResult: IRecorderResult): Boolean {
    if (opusRecorderTask != null) {
      return false
    }
    // Without RECORD_AUDIO, the method shows a toast, requests permissions with request code 1 and
    // returns false, so the caller must start again after the grant.
    val hasPermission = activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
    if (hasPermission == PackageManager.PERMISSION_DENIED) {
      Toast.makeText(activity, R.string.record_permission_missing, Toast.LENGTH_LONG).show()
      // 申请录音权限
      activity.requestPermissions(
        arrayOf(
          Manifest.permission.RECORD_AUDIO,
          Manifest.permission.READ_EXTERNAL_STORAGE,
          Manifest.permission.WRITE_EXTERNAL_STORAGE
        ), 1
      )
      return false
    }
    val gate = AccountEpochGates.get(appContext)
    val owner = HybridAuthManager.getInstance(appContext).getRefreshableSession()?.userId
    // The token is null if there is no session user or the capture yields nothing; in that case
    // the error callback fires synchronously and nothing starts.
    val token = owner?.let { gate.capture(AccountEpochGates.fingerprintFor(it)) }
    if (token == null) {
      recorderResult.onRecorderError()
      return false
    }
    // For example, a start leaves this at 3, and a later cancel raises recordingGeneration to 4,
    // so the old task's ownsCapture turns false.
    val generation = ++recordingGeneration
    // Callbacks only reach the caller while this recording is still the latest and the account is unchanged
    fun ownsCapture() = generation == recordingGeneration && gate.isTokenValid(token)

    // A random folder per recording keeps one recording's cleanup from touching another's files.
    val fileDir = File(getAppPath(), "voice-input/${UUID.randomUUID()}")
    // This is lateinit because onRecorderClosed compares against the task, which is only built
    // after the listener object exists.
    lateinit var task: OpusRecorderTask
    val l = object : IRecorderResult {
      // Delivered directly on the calling thread, without posting to the main thread like the
      // other callbacks.
      override fun onRecorderResult(pcmAudioData: ByteArray, opusAudioData: ByteArray?) {
        if (ownsCapture()) {
          recorderResult.onRecorderResult(pcmAudioData, opusAudioData)
        }
      }

      override fun onRecorderError() {
        main.post {
          if (ownsCapture()) recorderResult.onRecorderError()
        }
      }

      override fun onRecorderComplete(mp3FilePath: String?, mp3AudioBase64: String?) {
        main.post {
          if (ownsCapture()) {
            // The folder is removed only when the caller's handler returns true; a false return
            // leaves the files in place.
            if (recorderResult.onRecorderComplete(mp3FilePath, mp3AudioBase64, token)) {
              fileDir.deleteRecursively()
            }
          } else {
            fileDir.deleteRecursively()
          }
        }
      }

      override fun onRecorderClosed() {
        main.post {
          // The identity check keeps this listener from clearing the field when it holds some
          // other task.
          if (opusRecorderTask === task) {
            opusRecorderTask = null
          }

          // A cancelled recording, or one whose account changed, loses its folder once the task
          // closes.
          if (!ownsCapture()) {
            fileDir.deleteRecursively()
          }
        }
      }
    }
    task = OpusRecorderTask(
      File(fileDir, "recorder.ops").path,
      File(fileDir, "recorder.pcm").path,
      l,
      fileDir.path + File.separator,
      input(),
    )
    task.isRecorderRealTime = isRecorderRealTime
    opusRecorderTask = task

    // Returns true as soon as the thread is launched; results arrive later through the callbacks.
    Thread(task).start()
    return true
  }

  fun stopRecorder() {
    // Unlike cancelRecorder, callbacks from the stopped task still reach the caller.
    opusRecorderTask?.stop()
  }

  fun cancelRecorder() {
    // Bumping the generation first makes ownsCapture false for the running task, so its callbacks
    // are dropped and its folder is deleted.
    recordingGeneration++
    opusRecorderTask?.stop()
  }

  val isRecording: Boolean
    get() = opusRecorderTask?.isRecorder ?: false

  fun initPhoneRecorder() {}
}
