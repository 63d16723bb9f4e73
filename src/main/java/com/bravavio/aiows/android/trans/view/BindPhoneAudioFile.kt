/*
 * Picks a recording file name, shows its formatted timestamp as the player subtitle, then hands
 * the matching local MP3 to the player.
 */
package com.bravavio.aiows.android.trans.view

import com.bravavio.aiows.android.common.utils.DateFormatter
import com.bravavio.aiows.android.trans.CardDetailCache

/**
 * 优先使用传入的文件名，为空时从 CardDetailCache 解析录音文件名；
 * 据此设置播放器副标题并绑定本地 MP3。
 */
internal suspend fun AudioPlayV3Activity.bindPhoneAudioFile(
    explicitFileName: String?,
    sessionKey: String,
) {
    val resolved = explicitFileName?.takeIf { it.isNotBlank() }
        ?: CardDetailCache.resolveRecordingFileName(applicationContext, sessionKey)
    mBinding.figAudioPlayerView.setSubtitle(
        DateFormatter.formatFileNameTimestampToCustom(
            this@bindPhoneAudioFile,
            resolved,
        )
    )
    // When no file name resolves, null is passed to bindAudioSource.
    bindAudioSource(resolved?.let(::localMp3OrNull))
}
