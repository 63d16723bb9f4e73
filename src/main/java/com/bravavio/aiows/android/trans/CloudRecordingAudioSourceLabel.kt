/*
 * Names where a cloud recording's playback audio comes from.
 */
package com.bravavio.aiows.android.trans

enum class CloudRecordingAudioSourceLabel { CLOUD, PHONE_CACHED, LOCAL_ORIGINAL }
