package com.bravavio.aiows.android.box.device.prodemo

/**
 * Identity of one trial upload: the baseline timestamp, the observed file name
 * and the byte count from the matching complete file receipt.
 */
internal data class ProTrialIdentity(
    val baseline: Long,
    val file: String? = null,
    val uploadedBytes: Long? = null
) {
    /**
     * The first matching file name sticks; later candidates are ignored.
     */
    fun observeFile(candidate: String?): ProTrialIdentity =
        if (file == null && candidate?.matches(filePattern) == true) copy(file = candidate) else this

    /**
     * Bytes are taken once, only from a complete receipt for the observed file.
     */
    fun observeReceipt(receipt: ProDemoProtocol.Frame.File): ProTrialIdentity =
        if (uploadedBytes == null && file != null && receipt.name == file && receipt.complete) copy(uploadedBytes = receipt.total) else this

    /**
     * Requires a file to have been observed first.
     */
    fun query(bytes: Long): Map<String, String> = mapOf(
        "file_name" to requireNotNull(file),
        "after_ms" to baseline.toString(),
        "size_bytes" to bytes.toString()
    )

    companion object {
        // Example: "a_1.mp3" matches; the name is 1 to 124 chars before ".mp3".
        private val filePattern = Regex("[A-Za-z0-9][A-Za-z0-9_.-]{0,123}\\.mp3")
    }
}
