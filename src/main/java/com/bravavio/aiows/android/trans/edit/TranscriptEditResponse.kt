/*
 * Wraps a transcript edit reply: success flag, receipt, or error.
 */
package com.bravavio.aiows.android.trans.edit

import com.bravavio.aiows.android.common.network.bean.Error

data class TranscriptEditResponse(
    val success: Boolean? = null,
    val data: TranscriptEditReceipt? = null,
    val error: Error? = null
)
