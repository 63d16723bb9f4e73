/*
 * Pairs a recording's title and optional duration with the account token that owns it.
 */
package com.bravavio.aiows.android.trans

import com.bravavio.aiows.android.auth.AccountEpochToken

data class CloudRecordingAudioMetadata(
    val owner: AccountEpochToken,
    val title: String,
    val durationMs: Long?,
)
