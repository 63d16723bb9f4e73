/*
 * Checks an ampersand-separated FILEMODE reply field by field and builds a typed reply, returning
 * null on the first invalid field.
 */
package com.bravavio.aiows.android.box.device.cellular

/** A parsed `MCU&FILEMODE&<verb>&<name>&<mode>&<state>&<number>&<legacy>` reply. */
internal data class ArchiveFileModeReply(
    val name: String,
    val mode: Int,
    val state: String,
    val legacy: Boolean
) {
    companion object {
        /**
         * Must match the whole name: fourteen digits, underscore, three to ten digits, then .mp3.
         */
        private val archiveName = Regex("[0-9]{14}_[0-9]{3,10}\\.mp3")

        fun eligibleName(name: String): Boolean = archiveName.matches(name)

        fun parse(frame: String, verb: String): ArchiveFileModeReply? {
            val parts = frame.split('&')
            // A reply for a different verb yields null.
            if (parts.size != 8 || parts[0] != "MCU" || parts[1] != "FILEMODE" || parts[2] != verb) return null
            if (!eligibleName(parts[3])) return null
            val mode = parts[4].toIntOrNull()?.takeIf { it in 0..2 } ?: return null
            if (parts[5] !in setOf("RECORDING", "INTERRUPTED", "READY", "DONE")) return null
            // The number field is only checked as unsigned and then dropped.
            if (parts[6].toUIntOrNull() == null || parts[7] !in setOf("0", "1")) return null
            return ArchiveFileModeReply(parts[3], mode, parts[5], parts[7] == "1")
        }
    }
}
