/*
 * Builds one space-separated XFER log line for a transfer event. Nine fixed segments come first,
 * then caller fields sorted by name, then the reason fields, and every value is percent-encoded
 * and cut to 256 characters. Field names that are malformed or sensitive are dropped. Free-text
 * detail goes through LogRedact and then path and audio-filename redaction. Any over-long value
 * adds truncated=true, and the line is held to 2048 UTF-8 bytes by skipping fields that don't fit
 * and appending lineTruncated=true.
 */
package com.bravavio.aiows.android.common.log

import com.bravavio.aiows.android.common.utils.LogRedact

object TransferLogFormatter {
    const val MAX_LINE_BYTES = 2048
    private const val MAX_DETAIL_CHARS = 200
    private const val MAX_VALUE_CHARS = 256
    /**
     * The count of fixed segments, from XFER through file=. The overflow loop never removes these.
     */
    private const val REQUIRED_FIELD_COUNT = 9
    private const val HEX = "0123456789ABCDEF"
    /**
     * Matches f_ followed by exactly 12 lowercase hex digits, or one of the placeholders
     * f_unavailable and -.
     */
    private val VALID_FILE_TOKEN = Regex("(?:f_[0-9a-f]{12}|f_unavailable|-)")
    private val VALID_FIELD_NAME = Regex("[A-Za-z][A-Za-z0-9_]*")
    /**
     * Matches a slash, or a drive letter with a backslash, and everything after it up to the next
     * whitespace.
     */
    private val ABSOLUTE_PATH = Regex("""(?:(?:[A-Za-z]:\\)|/)[^\s]+""")
    private val AUDIO_FILE_NAME =
        Regex("""(?i)\b[^\s/\\]+\.(?:mp3|wav|m4a|aac|opus)\b""")

    /**
     * Names are lowercased before this lookup, so "FilePath" or "PAYLOAD" are dropped too.
     */
    private val SENSITIVE_FIELD_NAMES = setOf(
        "absolutepath",
        "devicefilekey",
        "filename",
        "filepath",
        "objectkey",
        "path",
        "payload",
        "summary",
        "transcript"
    )

    fun format(
        seq: Long,
        event: TransferEvent,
        context: TransferLogContext,
        stage: TransferStage,
        result: TransferResult,
        fields: Map<String, Any?> = emptyMap(),
        reasonCode: String? = null,
        exceptionClass: String? = null,
        reasonDetail: String? = null
    ): String {
        // encode cuts taskId to 256 characters, so a longer id must still raise the truncated
        // marker.
        var truncated = context.taskId?.length?.let { it > MAX_VALUE_CHARS } == true
        val segments = mutableListOf(
            "XFER",
            "v=1",
            "seq=$seq",
            "event=${event.wireName}",
            "stage=${stage.wireName}",
            "result=${result.wireName}",
            "task=${encode(context.taskId)}",
            "attempt=${context.attemptId ?: "-"}",
            "file=${safeFileToken(context.fileToken)}"
        )

        val orderedFields = linkedMapOf<String, Any?>()
        // Sorting by name keeps the field order stable whatever map the caller passes. If a caller
        // supplies a field named reasonCode, it keeps its sorted position but takes the
        // parameter's value when that is non-null.
        fields.toSortedMap().forEach { (name, value) ->
            if (!name.matches(VALID_FIELD_NAME) ||
                name.lowercase() in SENSITIVE_FIELD_NAMES
            ) {
                return@forEach
            }
            orderedFields[name] = value
            // This checks the raw string length, which is the same limit encode cuts at.
            if (value?.toString()?.length?.let { it > MAX_VALUE_CHARS } == true) {
                truncated = true
            }
        }
        if (reasonCode != null) orderedFields["reasonCode"] = reasonCode
        if (exceptionClass != null) orderedFields["exceptionClass"] = exceptionClass
        if (reasonCode?.length?.let { it > MAX_VALUE_CHARS } == true ||
            exceptionClass?.length?.let { it > MAX_VALUE_CHARS } == true
        ) {
            truncated = true
        }
        val sanitizedDetail = sanitizeDetail(reasonDetail)
        sanitizedDetail.value?.let { orderedFields["reasonDetail"] = it }
        if (sanitizedDetail.truncated || truncated) {
            orderedFields["truncated"] = true
        }
        var overflow = false
        // Each field is tested on its own. One oversized field is skipped, but later, shorter
        // fields can still be added.
        for ((name, value) in orderedFields) {
            val segment = "$name=${encode(value?.toString())}"
            val candidate = (segments + segment).joinToString(" ")
            if (candidate.toByteArray(Charsets.UTF_8).size <= MAX_LINE_BYTES) {
                segments.add(segment)
            } else {
                overflow = true
            }
        }
        if (overflow) {
            // Optional segments are dropped from the end until " lineTruncated=true" fits within
            // the byte limit.
            while (segments.size > REQUIRED_FIELD_COUNT) {
                val candidate = (segments + "lineTruncated=true").joinToString(" ")
                if (candidate.toByteArray(Charsets.UTF_8).size <= MAX_LINE_BYTES) {
                    break
                }
                segments.removeAt(segments.lastIndex)
            }
            segments.add("lineTruncated=true")
        }
        return segments.joinToString(" ")
    }

    /**
     * Null or empty becomes "-". Any other non-matching token becomes f_invalid, so the raw text
     * never reaches the line.
     */
    private fun safeFileToken(token: String?): String {
        if (token.isNullOrEmpty()) return "-"
        return if (VALID_FILE_TOKEN.matches(token)) token else "f_invalid"
    }

    /** True when the token is a valid, concrete file token. */
    internal fun isUsableFileToken(token: String?): Boolean =
        token != null &&
            token != "-" &&
            token != "f_unavailable" &&
            VALID_FILE_TOKEN.matches(token)

    /** Sanitizes and encodes a value in the same key-value dialect. */
    internal fun encodeAuxiliaryValue(value: Any?): String =
        encode(sanitizeDetail(value?.toString()).value)

    /**
     * Null or empty becomes "-". The value is cut to 256 characters, and then each UTF-8 byte
     * outside [A-Za-z0-9-_.:/] is written as %XX. For example, a space becomes %20, "é" becomes
     * %C3%A9, and "=" becomes %3D, so a value cannot forge another key.
     */
    private fun encode(value: String?): String {
        val text = value?.takeIf { it.isNotEmpty() } ?: "-"
        val bounded = text.take(MAX_VALUE_CHARS)
        val output = StringBuilder()
        for (byte in bounded.toByteArray(Charsets.UTF_8)) {
            // The mask is needed because Byte is signed. Bytes of 0x80 and above map to characters
            // outside the allowed ranges, so they are always escaped.
            val code = byte.toInt() and 0xFF
            val ch = code.toChar()
            if (ch in 'a'..'z' || ch in 'A'..'Z' || ch in '0'..'9' ||
                ch == '-' || ch == '_' || ch == '.' || ch == ':' || ch == '/'
            ) {
                output.append(ch)
            } else {
                output.append('%')
                output.append(HEX[code ushr 4])
                output.append(HEX[code and 0x0F])
            }
        }
        return output.toString()
    }

    private data class SanitizedDetail(val value: String?, val truncated: Boolean)

    /**
     * Credentials are redacted first, then absolute paths, then audio file names. The
     * 200-character limit is measured after replacement, so the placeholders count toward it.
     */
    private fun sanitizeDetail(detail: String?): SanitizedDetail {
        if (detail.isNullOrEmpty()) return SanitizedDetail(null, false)
        val withoutCredentials = LogRedact.redactBody(detail)
        val withoutAbsolutePaths = ABSOLUTE_PATH.replace(
            withoutCredentials,
            "<path-redacted>"
        )
        val value = AUDIO_FILE_NAME.replace(
            withoutAbsolutePaths,
            "<file-redacted>"
        )
        return SanitizedDetail(
            value = value.take(MAX_DETAIL_CHARS),
            truncated = value.length > MAX_DETAIL_CHARS
        )
    }
}
