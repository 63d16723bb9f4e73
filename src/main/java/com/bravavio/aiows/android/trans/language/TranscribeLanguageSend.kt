package com.bravavio.aiows.android.trans.language

import com.bravavio.aiows.android.home.bean.FileOfflineBindRequest
import com.bravavio.aiows.android.home.bean.FileOfflineBindResponse

import io.reactivex.rxjava3.core.Single

/**
 * Sends with [selection] and, when the language is rejected (as an HTTP error or as the
 * response's error code read by [errorCodeOf]), calls [onRejected] and sends again with
 * [fallback]. Other errors pass through unchanged. A null [selection] is sent as is.
 */
fun <T : Any> sendWithTranscribeLanguage(
    selection: String?,
    errorCodeOf: (T) -> String?,
    onRejected: (String) -> Unit,
    fallback: String? = null,
    send: (String?) -> Single<T>,
): Single<T> {
    // Nothing to reject without a language, so no retry wiring is needed.
    if (selection == null) return send(null)

    // Deferred so onRejected runs only when a resend actually happens, and once per subscription.
    val resend = Single.defer {
        onRejected(selection)
        send(fallback)
    }
    // Rejection can arrive either as an HTTP 400 error or inside a successful envelope, so both
    // paths lead to the same resend; the resend itself is never retried.
    return send(selection)
        .map { envelope ->
            if (TranscribeLanguages.isRejected(null, errorCodeOf(envelope))) resend else Single.just(envelope)
        }
        .onErrorReturn { error ->
            if (TranscribeLanguages.isRejected(error)) resend else Single.error<T>(error)
        }
        .flatMap { it }
}

/**
 * `files.offline.bind` carrying the transcribe language stored for the request's card; a
 * rejected language is resent without it.
 */
fun bindWithTranscribeLanguage(
    request: FileOfflineBindRequest,
    selectionOf: (cardId: String) -> String? = { RecordingTranscribeLanguages.of(it) },
    onRejected: (cardId: String, rejected: String) -> Unit = { cardId, rejected -> RecordingTranscribeLanguages.rejected(cardId, rejected, fallback = null) },
    send: (FileOfflineBindRequest) -> Single<FileOfflineBindResponse>,
): Single<FileOfflineBindResponse> = sendWithTranscribeLanguage(
    selection = selectionOf(request.cardId),
    errorCodeOf = { it.error?.code },
    onRejected = { rejected -> onRejected(request.cardId, rejected) },
    send = { language -> send(language?.let { request.copy(transcribeLanguage = it) } ?: request) },
)
