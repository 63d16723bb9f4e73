/*
 * Sends recorded audio to the speech API and reports the transcript to an ISREngineCallBack on the
 * main thread. The request is built eagerly from the UI language. The call itself waits until
 * subscription and goes out only if the captured account-epoch token is still valid and AI consent
 * is accepted. Any result or error that arrives after the account changed is dropped without
 * reaching the callback.
 */
package com.bravavio.aiows.android.common.google

import android.util.Log
import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.google.network.bean.Audio
import com.bravavio.aiows.android.common.google.network.bean.Config
import com.bravavio.aiows.android.common.google.network.bean.SpeechRecognitionRequest
import com.bravavio.aiows.android.common.google.network.bean.SpeechRecognitionResult
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.network.AccountRequestOrigin
import com.bravavio.aiows.android.common.network.ApiClient
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

class SpeechRecognitionEngine(val callBack: ISREngineCallBack?) {


  /**
   * The epoch defaults to the one captured at call time; with a null token the request is never
   * sent and the callback hears nothing.
   */
  fun audioToText(
    content: String = "",
    requestOwnerEpoch: AccountEpochToken? = AccountRequestOrigin.capture().epoch,
  ): Disposable {
    val appContext = HeraApp.getInstance().applicationContext
    val accountEpochGate = AccountEpochGates.get(appContext)
    val language = ChatSpeechLanguagePolicy.forInterface(AppLocaleResolver.uiLanguage())
    val speechRecognitionRequest = SpeechRecognitionRequest(
      config = Config(
        encoding = ENCODING,
        sampleRateHertz = SAMPLE_RATE_HERTZ,
        languageCode = language.primary,
        alternativeLanguageCodes = language.alternatives,
      ),
      audio = Audio(content)
    )

    // defer runs the owner and consent checks at subscription time on the io scheduler, not when
    // audioToText is called.
    return Single.defer {
      if (isOriginalOwnerCurrent(requestOwnerEpoch, accountEpochGate) && AiConsentGate.isAccepted()) {
        ApiClient.speechApiService
          .recognizeSpeech(speechRecognitionRequest, requestOwnerEpoch)
      } else {
        // A refusal becomes onFailure(false), which can only happen with a current owner, i.e.
        // when consent is missing.
        Single.error(SubmissionUnavailable())
      }
    }
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ response ->
        if (!isOriginalOwnerCurrent(requestOwnerEpoch, accountEpochGate)) return@subscribe
        // A parse failure or an empty transcript both end in onFailure(false).
        val text = try {
          getBestTranscript(response)
        } catch (e: Throwable) {
          Log.e(TAG, "parse speech result failed", e)
          null
        }
        if (!text.isNullOrEmpty()) {
          callBack?.onResponse(text)
        } else {
          callBack?.onFailure(false)
        }
      }, { throwable ->
        if (!isOriginalOwnerCurrent(requestOwnerEpoch, accountEpochGate)) return@subscribe
        // The flag is false for refused submissions and true for network or API errors.
        if (throwable is SubmissionUnavailable) callBack?.onFailure(false)
        else {
          Log.e(TAG, "recognizeSpeech failed", throwable)
          callBack?.onFailure(true)
        }
      })
  }

  private fun isOriginalOwnerCurrent(
    token: AccountEpochToken?,
    gate: AccountEpochGate,
  ): Boolean = token != null && gate.isTokenValid(token)

  /**
   * Takes the first alternative of each result, joins them with no separator and trims; for
   * example " hello" and "world " become "helloworld", and a null result gives "".
   */
  private fun getBestTranscript(result: SpeechRecognitionResult?): String {
    return result?.results.orEmpty()
      .mapNotNull { it.alternatives.orEmpty().firstOrNull()?.transcript }
      .joinToString("")
      .trim()
  }

  private class SubmissionUnavailable : IllegalStateException()

  companion object {
    const val TAG = "SpeechRecognitionEngine"

    /**
     * Sent in the request config, so the submitted audio is expected to be 16 kHz MP3.
     */
    const val SAMPLE_RATE_HERTZ = 16000
    const val ENCODING = "MP3"

  }
}
