/*
 * Turns incoming byte chunks into catalog events and builds the two request commands. feed
 * validates each chunk, appends it to a text buffer and calls drain. drain cuts the buffer into
 * frames at each occurrence of the response prefix and hands each frame to parseFrame, which
 * dispatches on the second field. flushIdle runs the same drain but treats the buffered tail as
 * finished. Any failure clears the buffer and latches the failed flag, so every later call returns
 * an empty list.
 */
package com.bravavio.aiows.android.box.filesync

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

/**
 * Stateful decoder for complete MR20 catalog frames. The adapter accepts only
 * printable ASCII, validates every catalog item and tags it with the request identity,
 * and emits a protocol failure once when a fail-closed edge is reached.
 */
class Mr20FileProtocolAdapter(private val identity: Mr20CatalogRequestIdentity) {
    /**
     * Holds received text not yet cut into frames; only printable ASCII reaches it, so its length
     * in chars equals the bytes received.
     */
    private var buffer = ""
    /**
     * Set only by failure(); nothing in the class clears it, so a new adapter is needed after a
     * failure.
     */
    private var failed = false

    fun feed(chunk: ByteArray): List<Mr20CatalogEvent> {
        if (failed) return emptyList()
        if (chunk.isEmpty()) return fail(ProtocolFailure.Reason.INVALID_FRAMING, "empty notify")
        // Bytes are masked to 0..255 before the range check, so a newline (0x0A) or any byte of
        // 0x80 and above fails here.
        if (chunk.any { byte ->
                val value = byte.toInt() and 0xff
                value !in ASCII_MIN..ASCII_MAX
            }
        ) {
            return fail(ProtocolFailure.Reason.INVALID_ENCODING, "catalog frame is not printable ASCII")
        }
        // Checked before appending: a 16,380-char buffer plus a 5-byte chunk (16,385) fails, while
        // reaching exactly 16,384 is allowed.
        if (buffer.length + chunk.size > MAX_BUFFER_CHARS) {
            return fail(ProtocolFailure.Reason.BUFFER_LIMIT, "catalog frame buffer exceeded $MAX_BUFFER_CHARS")
        }
        // Every byte is already known to be 0x20..0x7e, so decoding yields one char per byte.
        buffer += chunk.toString(Charsets.UTF_8)
        return drain(complete = false)
    }

    /**
     * Parses a trailing frame that no later prefix will ever end, such as a final LIST frame, once
     * input has gone quiet.
     */
    fun flushIdle(): List<Mr20CatalogEvent> = if (failed || buffer.isEmpty()) emptyList() else drain(complete = true)

    private fun drain(complete: Boolean): List<Mr20CatalogEvent> {
        val events = mutableListOf<Mr20CatalogEvent>()
        while (buffer.isNotEmpty()) {
            if (!buffer.startsWith(RESPONSE_PREFIX)) {
                // A buffer that could still grow into the prefix, such as "YJJ_", waits for more
                // bytes; "XYZ", or any mismatch during a flush, fails.
                if (complete || !RESPONSE_PREFIX.startsWith(buffer)) {
                    return events + fail(
                        ProtocolFailure.Reason.UNSUPPORTED_PREFIX,
                        "response prefix is not YJJ_DEV",
                    )
                }
                break
            }
            // The search skips the current prefix so it finds where the next frame starts: in
            // "YJJ_DEV&LIST&3YJJ_DEV&F..." next is 14.
            val next = buffer.indexOf(RESPONSE_PREFIX, startIndex = RESPONSE_PREFIX.length)
            val event = if (next < 0) {
                // With no following prefix, the last field may still be arriving, so the frame
                // stays buffered unless it is a fixed-width DIRS frame.
                if (!complete && !isSelfTerminatingFrame(buffer)) break
                val frame = buffer
                buffer = ""
                parseFrame(frame)
            } else {
                val frame = buffer.substring(0, next)
                buffer = buffer.substring(next)
                parseFrame(frame)
            }
            events += event
            // failure() has already emptied the buffer, so no further frames are parsed after a
            // failure event.
            if (event is ProtocolFailure) break
        }
        return events
    }

    /**
     * A DIRS frame ends after its fixed 10-char date, so a full match means no more of this frame
     * can arrive.
     */
    private fun isSelfTerminatingFrame(frame: String): Boolean = DIRECTORY_FRAME.matches(frame)

    private fun parseFrame(frame: String): Mr20CatalogEvent {
        if (frame.any { it == '\u0000' || it == '\r' || it == '\n' }) {
            return failure(ProtocolFailure.Reason.INVALID_FRAMING, "unexpected terminator")
        }
        // split keeps empty fields: "YJJ_DEV&DIRS&" gives three fields with an empty directory,
        // which validDirectory rejects.
        val fields = frame.split('&')
        if (fields.firstOrNull() != "YJJ_DEV") {
            return failure(ProtocolFailure.Reason.UNSUPPORTED_PREFIX, "response prefix is not YJJ_DEV")
        }
        return when (fields.getOrNull(1)) {
            "DIRS" -> parseDirectory(fields)
            "DIRS_SUM" -> parseDirectoryEnd(fields)
            "F" -> parseFile(fields)
            "LIST" -> parseFileEnd(fields)
            else -> failure(ProtocolFailure.Reason.UNKNOWN_FRAME, "unsupported catalog frame")
        }
    }

    private fun parseDirectory(fields: List<String>): Mr20CatalogEvent {
        if (fields.size != 3) return failure(ProtocolFailure.Reason.FIELD_COUNT, "DIRS requires 3 fields")
        val directory = fields[2]
        if (!validDirectory(directory)) return failure(ProtocolFailure.Reason.INVALID_PATH, "invalid directory")
        return DirectoryItem(identity, directory)
    }

    private fun parseDirectoryEnd(fields: List<String>): Mr20CatalogEvent {
        if (fields.size != 3) return failure(ProtocolFailure.Reason.FIELD_COUNT, "DIRS_SUM requires 3 fields")
        val len = strictLen(fields[2]) ?: return failure(ProtocolFailure.Reason.INVALID_NUMBER, "invalid DIRS_SUM LEN")
        // The LEN count is passed on as is and is not compared here with the number of items seen.
        return DirectoryListCompleted(identity, len)
    }

    private fun parseFile(fields: List<String>): Mr20CatalogEvent {
        // Fields are prefix, tag, directory, file name, TIME and SIZE, in that order.
        if (fields.size != 6) return failure(ProtocolFailure.Reason.FIELD_COUNT, "F requires 6 fields")
        val directory = fields[2]
        val fileName = fields[3]
        if (!validDirectory(directory) || !validFileName(fileName)) {
            return failure(ProtocolFailure.Reason.INVALID_PATH, "invalid file path")
        }
        val time = strictUnsignedLong(fields[4]) ?: return failure(
            ProtocolFailure.Reason.INVALID_NUMBER,
            "invalid TIME",
        )
        val size = strictUnsignedLong(fields[5]) ?: return failure(
            ProtocolFailure.Reason.INVALID_NUMBER,
            "invalid SIZE",
        )
        return FileItem(identity, directory, fileName, time, size)
    }

    private fun parseFileEnd(fields: List<String>): Mr20CatalogEvent {
        if (fields.size != 3) return failure(ProtocolFailure.Reason.FIELD_COUNT, "LIST requires 3 fields")
        val len = strictLen(fields[2]) ?: return failure(ProtocolFailure.Reason.INVALID_NUMBER, "invalid LIST LEN")
        return FileListCompleted(identity, len)
    }

    /**
     * toLongOrNull returns null on overflow, so a 20-digit value above Long.MAX_VALUE becomes
     * INVALID_NUMBER.
     */
    private fun strictUnsignedLong(raw: String): Long? = raw.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }?.toLongOrNull()

    /**
     * Accepts only ASCII digits and no sign; "2147483648" overflows Int and yields null.
     */
    private fun strictLen(raw: String): Int? = raw.takeIf { it.isNotEmpty() && it.all { char -> char in '0'..'9' } }?.toIntOrNull()

    /**
     * The regex fixes the shape; the STRICT resolver with uuuu then rejects impossible dates such
     * as 2023-02-30.
     */
    private fun validDirectory(value: String): Boolean = value.matches(DIRECTORY_NAME) &&
        runCatching { LocalDate.parse(value, DIRECTORY_FORMAT) }.isSuccess

    private fun validFileName(value: String): Boolean {
        // The optional suffix, such as _123, _N01 or _V07, is checked only by the regex; the first
        // 19 chars must form a real date and time.
        if (!value.matches(FILE_NAME)) return false
        return runCatching {
            LocalDateTime.parse(value.take(FILE_DATE_TIME_LENGTH), FILE_DATE_TIME_FORMAT)
        }.isSuccess
    }

    private fun fail(reason: ProtocolFailure.Reason, detail: String): List<Mr20CatalogEvent> = listOf(failure(reason, detail))

    /**
     * Latches the failure and drops buffered text, so a bad frame cannot be retried or resumed.
     */
    private fun failure(reason: ProtocolFailure.Reason, detail: String): ProtocolFailure {
        failed = true
        buffer = ""
        return ProtocolFailure(identity, reason, detail)
    }

    companion object {
        private const val COMMAND_PREFIX = "YJJ_BLE"
        private const val RESPONSE_PREFIX = "YJJ_DEV&"
        private const val MAX_BUFFER_CHARS = 16_384
        private const val ASCII_MIN = 0x20
        private const val ASCII_MAX = 0x7e
        /**
         * Length of text matching "uuuu-MM-dd HH-mm-ss", for example "2024-01-31 23-59-59".
         */
        private const val FILE_DATE_TIME_LENGTH = 19
        private val DIRECTORY_NAME = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")
        private val FILE_NAME = Regex(
            "[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}-[0-9]{2}-[0-9]{2}" +
                "(?:_(?:[0-9]{3}|[NV][0-9]{2}))?",
        )
        private val DIRECTORY_FRAME = Regex("YJJ_DEV&DIRS&[0-9]{4}-[0-9]{2}-[0-9]{2}")
        private val DIRECTORY_FORMAT: DateTimeFormatter = DateTimeFormatter
            .ofPattern("uuuu-MM-dd")
            .withResolverStyle(ResolverStyle.STRICT)
        private val FILE_DATE_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter
            .ofPattern("uuuu-MM-dd HH-mm-ss")
            .withResolverStyle(ResolverStyle.STRICT)

        fun buildListDirectories(): ByteArray = "$COMMAND_PREFIX&LIST_DIRS"
            .toByteArray(Charsets.UTF_8)

        fun buildListFiles(directory: String): ByteArray {
            // Applies the same rules as validDirectory, throwing IllegalArgumentException when a
            // directory fails them.
            require(directory.matches(DIRECTORY_NAME))
            require(runCatching { LocalDate.parse(directory, DIRECTORY_FORMAT) }.isSuccess)
            return "$COMMAND_PREFIX&LIST&$directory"
                .toByteArray(Charsets.UTF_8)
        }
    }
}
