package com.bravavio.aiows.android.trans.language

import com.bravavio.aiows.android.common.network.HttpErrors
import com.bravavio.aiows.android.common.network.bean.TranscriptionLanguagesEnvelope

import retrofit2.HttpException

/** Rules for the transcribe language: the offered list, selection changes and rejections. */
object TranscribeLanguages {

    /** Wire constants, so the call sites never spell them twice. */
    const val FIELD = "transcribe_language"
    /**
     * Also the picked value in auto-detect mode; the server list has this code filtered out.
     */
    const val AUTO = "auto"
    const val ERROR_INVALID = "invalid_transcribe_language"
    private const val HTTP_BAD_REQUEST = 400

    /**
     * The server's offered languages, trimmed, without blanks, `"auto"` and duplicate codes.
     * Null when the envelope is not successful.
     */
    fun selectable(envelope: TranscriptionLanguagesEnvelope): List<TranscribeLanguage>? {
        // Null distinguishes a failed response from a successful empty list.
        if (!envelope.success) return null
        return envelope.data?.options.orEmpty()
            .mapNotNull { option ->
                val code = option?.code?.trim()?.takeIf { it.isNotEmpty() && it != AUTO } ?: return@mapNotNull null
                // A missing or blank name falls back to the code, e.g. code "fr" with name "  "
                // shows as "fr".
                TranscribeLanguage(code, option.name?.trim()?.takeIf { it.isNotEmpty() } ?: code)
            }
            .distinctBy { it.code }
    }

    /** Picking Auto-detect while nothing is stored keeps the selection unset. */
    fun nextSelection(current: String?, picked: String): String? =
        if (picked == AUTO && current == null) null else picked

    /** A rejected language falls back to Auto-detect; no selection stays none. */
    fun afterRejection(previous: String?): String? = previous?.let { AUTO }

    /** Whether two selections mean the same to the engine, with null counted as Auto-detect. */
    fun sameForEngine(a: String?, b: String?): Boolean = (a ?: AUTO) == (b ?: AUTO)

    /** After a failed switch, the language in effect, or Auto-detect when none is known. */
    fun afterFailedSwitch(inEffect: String?): String = inEffect ?: AUTO

    /** Request body that sets the transcribe language. */
    fun patchBody(selection: String): Map<String, Any> =
        mapOf("payload" to mapOf("info" to mapOf(FIELD to selection)))

    /**
     * Whether a response was the server rejecting the language: the [ERROR_INVALID] business
     * code with a 400 status, or with no status known.
     */
    fun isRejected(httpStatus: Int?, businessCode: String?): Boolean =
        businessCode == ERROR_INVALID && (httpStatus == null || httpStatus == HTTP_BAD_REQUEST)

    /** The same check for an [HttpException]: status 400 and the [ERROR_INVALID] business code. */
    fun isRejected(error: Throwable): Boolean = error is HttpException &&
        error.code() == HTTP_BAD_REQUEST && HttpErrors.peekBusinessCode(error) == ERROR_INVALID
}
