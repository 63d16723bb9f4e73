/*
 * Lists the reasons why resolving or downloading cloud recording audio can fail.
 */
package com.bravavio.aiows.android.trans

enum class CloudRecordingAudioFailure {
    ACCOUNT_CHANGED,
    NOT_FOUND,
    PERMISSION_DENIED,
    NO_AUDIO,
    SOURCE_CHANGED,
    NETWORK,
    DOWNLOAD_FAILED,
}
