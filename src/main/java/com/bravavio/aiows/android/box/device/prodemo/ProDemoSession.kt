package com.bravavio.aiows.android.box.device.prodemo

/**
 * 构造 MCU 错误回包诊断文本；不合规的错误码记为 UNKNOWN。
 */
fun proDeviceReplyDiagnostic(family: String, code: String): String {
    // Codes outside 1 to 24 of A-Z, 0-9, '_' or '-' become UNKNOWN, keeping the text bounded.
    val safe = code.takeIf { Regex("[A-Z0-9_-]{1,24}").matches(it) } ?: "UNKNOWN"
    return "MCU&$family&ERR&$safe"
}
