/*
 * Tracks, from status frames, whether recording or USB activity blocks storage writes. observe
 * latches any block seen in frames with the configured prefix, and only reset clears it.
 * markVerified succeeds only if no block has arrived since reset, and permitsWrite also needs no
 * block afterward.
 */
package com.bravavio.aiows.android.box.filesync

internal class DeviceDeletionStorageGuard(private val prefix: String) {
    @Volatile var block: DeviceDeletionBlock? = null
        private set
    @Volatile private var verified = false

    fun reset() {
        verified = false
        block = null
    }

    fun observe(frame: String) {
        val fields = frame.substringBefore('\u0000').split('&')
        if (fields.firstOrNull() != prefix) return
        val detected = when (fields.getOrNull(1)) {
            "PAU", "RESU" -> DeviceDeletionBlock.RECORDING
            "RT", "STA", "STE" -> if (fields.size != 3 || fields[2] != "0") DeviceDeletionBlock.RECORDING else null
            "USB" -> when {
                fields.size != 3 -> DeviceDeletionBlock.USB
                fields[2] == "0" -> null
                // A YJJ_DEV "RQS" state does not count as a USB block.
                prefix == "YJJ_DEV" && fields[2] == "RQS" -> null
                else -> DeviceDeletionBlock.USB
            }
            else -> null
        }
        if (detected != null) block = detected
    }

    fun markVerified() {
        verified = block == null
    }

    fun permitsWrite(): Boolean = verified && block == null
}
