package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.Mr20Message
import com.bravavio.aiows.android.box.device.Mr20MessageParser

fun classifyMr20DeleteNotify(payload: ByteArray): Mr20DeleteWireResult? {
    // Text after the first NUL is ignored, so trailing padding does not block parsing.
    val text = payload.toString(Charsets.UTF_8).substringBefore('\u0000')
    return when (Mr20MessageParser.parse(text)) {
        Mr20Message.DeleteOk -> Mr20DeleteWireResult.ACK_OK
        Mr20Message.DeleteError -> Mr20DeleteWireResult.ACK_ERR
        else -> when {
            // Other delete-prefixed replies mean the outcome cannot be confirmed; null marks the
            // reply as unrelated to delete.
            text.startsWith("YJJ_DEV&D") -> Mr20DeleteWireResult.OUTCOME_UNKNOWN
            else -> null
        }
    }
}
