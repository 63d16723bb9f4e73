package com.bravavio.aiows.android.box.device.cellular

/**
 * Encoder/decoder for the cellular configuration and query frames exchanged over BLE.
 *
 * Plain ASCII in, typed values out; nothing here touches Android or the radio.
 */
object CellularBleProtocol {

    /** Field names as they appear in write frames. */
    enum class Field(val wire: String) {
        URL("URL"),
        TOKEN("TOKEN"),
    }

    /** Archive transfer mode and its wire word. */
    enum class TransferMode(val wire: String) {
        AUTO("AUTO"),
        BLE(""),
    }

    /**
     * One write chunk. [offset] is the position of [text] within the full value,
     * so a retried chunk lands at the same place.
     */
    data class Chunk(val offset: Int, val text: String)

    /** Maximum number of ASCII characters carried by one write chunk. */
    const val MAX_CHUNK_BYTES = 32

    /** Upper bound on the length of a device token. */
    const val MAX_TOKEN_LENGTH = 96

    private val TOKEN_CHARSET = Regex("")

    /**
     * Accepts only non-empty ASCII `https://` URLs with a host part, no trailing
     * slash, no whitespace or control characters and no `&`, `?` or `#`.
     */
    fun isValidApiBaseUrl(url: String): Boolean = url.isNotEmpty() &&
        url.isAscii() &&
        url.startsWith("https://") &&
        url.length > "https://".length &&
        !url.endsWith("/") &&
        '&' !in url && '?' !in url && '#' !in url &&
        url.none { it.isWhitespace() || it.code < 0x20 }

    fun isValidDeviceToken(token: String): Boolean =
        token.isNotEmpty() && token.length <= MAX_TOKEN_LENGTH && TOKEN_CHARSET.matches(token)

    /** Splits an ASCII value into chunks of at most [MAX_CHUNK_BYTES] with running offsets. */
    fun chunk(value: String): List<Chunk> {
        require(value.isAscii()) { "" }
        var offset = 0
        return value.chunked(MAX_CHUNK_BYTES).map { text ->
            Chunk(offset, text).also { offset += text.length }
        }
    }

    fun buildFieldChunk(field: Field, chunk: Chunk): ByteArray =
        frame("APP", "", field.wire, chunk.offset, chunk.text)

    fun buildEdit(configVersion: Int): ByteArray = frame("APP", "", "EDIT", configVersion)

    fun buildEnable(enabled: Boolean): ByteArray = frame("APP", "", "ENABLE", if (enabled) 1 else 0)

    fun buildCommit(): ByteArray = frame("APP", "", "COMMIT")

    fun buildCancel(): ByteArray = frame("APP", "", "CANCEL")

    /** Requests the current configuration snapshot. */
    fun buildRead(): ByteArray = frame("APP", "", "GET")

    /** Selects the archive transfer mode. */
    fun buildTransferMode(mode: TransferMode): ByteArray =
        frame("APP", "TXMODE", "SET", mode.wire)

    /** Queries the transfer mode of one archive file. */
    fun buildFileModeQuery(fileName: String): ByteArray =
        frame("APP", "FILEMODE", "GET", fileName)

    private fun frame(vararg parts: Any): ByteArray =
        parts.joinToString("&").toByteArray(Charsets.US_ASCII)

    /** Transfer route of one archive file. */
    data class FileRoute(
        val fileName: String,
        val mode: Int,
        val done: Boolean,
        private val eligible: Boolean = true,
        /** When set, the file is skipped only if the active file is confirmed to match. */
        val requiresArchiveEvidence: Boolean = false,
    ) {
        fun skipWithEvidence(activeFileMatches: Boolean): Boolean =
            eligible && mode != 0 && !done &&
                (!requiresArchiveEvidence || activeFileMatches)

        val skipBluetoothAutoImport: Boolean get() = skipWithEvidence(activeFileMatches = false)
    }

    /** Parses a file-mode reply, either as an archive STATE reply or as a plain `FILEMODE` frame. */
    fun parseFileRoute(frame: String): FileRoute? {
        ArchiveFileModeReply.parse(frame, "STATE")?.let { reply ->
            // Legacy replies are never eligible for skipping.
            return FileRoute(reply.name, reply.mode, reply.state == "DONE",
                eligible = reply.state == "READY" && !reply.legacy,
                requiresArchiveEvidence = true)
        }

        val p = frame.split(*charArrayOf())
        if (p.size != 5 || p[0] != "" || p[1] != "FILEMODE") return null
        val name = p[2].ifBlank { null } ?: return null
        val mode = p[3].toIntOrNull()?.takeIf { it in 0..2 } ?: return null
        return FileRoute(name, mode, p[4].toBooleanFlag() ?: return null)
    }

    // ---- Decoding -------------------------------------------------------

    /** Parsed replies to configuration writes. */
    sealed interface CpwReply {
        data class EditOpened(val configVersion: Int) : CpwReply
        data class Next(val field: Field, val nextOffset: Int) : CpwReply

        /** [duplicate] marks a commit the device reports as already applied. */
        data class Applied(
            val configVersion: Int,
            val uploadEnabled: Boolean,
            val duplicate: Boolean,
        ) : CpwReply

        data class EnableSet(val enabled: Boolean) : CpwReply
        data object Cancelled : CpwReply
        data class Err(val code: String) : CpwReply
    }

    fun parseCpw(frame: String): CpwReply? {
        val p = frame.split(*charArrayOf())
        if (p.size < 3 || p[0] != "" || p[1] != "") return null
        return when (p[2]) {
            "EDIT" -> p.getOrNull(3)?.toIntOrNull()?.let { CpwReply.EditOpened(it) }
            "URL", "TOKEN" -> parseNext(p)
            "APPLIED_STORAGE" -> parseApplied(p, duplicate = false)
            "DUPLICATE" -> parseApplied(p, duplicate = true)
            "ENABLE" -> p.getOrNull(3)?.toBooleanFlag()?.let { CpwReply.EnableSet(it) }
            "CANCELLED" -> CpwReply.Cancelled
            "ERR" -> p.getOrNull(3)?.ifBlank { null }?.let { CpwReply.Err(it) }
            else -> null
        }
    }

    private fun parseNext(p: List<String>): CpwReply? {
        if (p.getOrNull(3) != "NEXT") return null
        val field = Field.entries.firstOrNull { it.wire == p[2] } ?: return null
        return p.getOrNull(4)?.toIntOrNull()?.nonNegative()?.let { CpwReply.Next(field, it) }
    }

    private fun parseApplied(p: List<String>, duplicate: Boolean): CpwReply? {
        if (p.getOrNull(5) != "APPLIED") return null
        val cv = p.getOrNull(3)?.toIntOrNull() ?: return null
        val enabled = p.getOrNull(4)?.toBooleanFlag() ?: return null
        return CpwReply.Applied(cv, enabled, duplicate)
    }

    /** Parsed configuration read frames; [Url] carries one hex-encoded chunk of the URL. */
    sealed interface CprFrame {
        data class State(
            val configVersion: Int,
            val uploadEnabled: Boolean,
            val tokenPresent: Boolean,
            val urlLength: Int,
            val status: String,
        ) : CprFrame

        data class Url(val offset: Int, val hex: String) : CprFrame
        data class End(val configVersion: Int) : CprFrame
    }

    fun parseCpr(frame: String): CprFrame? {
        val p = frame.split(*charArrayOf())
        if (p.size < 3 || p[0] != "" || p[1] != "") return null
        return when (p[2]) {
            "STATE" -> {
                val cv = p.getOrNull(3)?.toIntOrNull() ?: return null
                val uploadEnabled = p.getOrNull(4)?.toBooleanFlag() ?: return null
                val token = p.getOrNull(5)?.toBooleanFlag() ?: return null
                val urlLen = p.getOrNull(6)?.toIntOrNull()?.nonNegative() ?: return null
                val status = p.getOrNull(7)?.ifBlank { null } ?: return null
                CprFrame.State(cv, uploadEnabled, token, urlLen, status)
            }

            "URL" -> {
                val offset = p.getOrNull(3)?.toIntOrNull()?.nonNegative() ?: return null
                val hex = p.getOrNull(4)?.takeIf(::isValidHex) ?: return null
                CprFrame.Url(offset, hex)
            }

            "END" -> p.getOrNull(3)?.toIntOrNull()?.let { CprFrame.End(it) }

            else -> null
        }
    }

    /** Parses the acceptance reply to a transfer-mode request. */
    fun parseTransferModeOk(frame: String): TransferMode? {
        val p = frame.split('&')
        if (p.size < 4 || p[0] != "" || p[1] != "TXMODE" || p[2] != "") return null
        return TransferMode.entries.firstOrNull { it.wire == p[3] }
    }

    /** Assemble hex chunks into the ASCII url, or null unless they tile
     * [expectedLength] exactly. */
    fun assembleUrl(chunks: List<CprFrame.Url>, expectedLength: Int): String? {
        if (expectedLength == 0) return if (chunks.isEmpty()) "" else null
        val bytes = ArrayList<Byte>(expectedLength)
        for (c in chunks.sortedBy { it.offset }) {
            if (c.offset != bytes.size) return null // gap or overlap
            val decoded = decodeHex(c.hex) ?: return null
            bytes.addAll(decoded.toList())
        }
        if (bytes.size != expectedLength) return null // short or over-delivered
        return String(bytes.toByteArray(), Charsets.US_ASCII)
    }

    private fun isValidHex(hex: String): Boolean =
        hex.length % 2 == 0 && hex.isNotEmpty() && hex.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }

    private fun decodeHex(hex: String): ByteArray? {
        if (!isValidHex(hex)) return null
        return ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    private fun String.isAscii(): Boolean = all { it.code < 0x80 }

    private fun String.toBooleanFlag(): Boolean? = when (this) {
        "1" -> true
        "0" -> false
        else -> null
    }

    private fun Int.nonNegative(): Int? = if (this >= 0) this else null
}
