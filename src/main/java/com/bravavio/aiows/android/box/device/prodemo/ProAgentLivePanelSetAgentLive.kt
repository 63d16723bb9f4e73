package com.bravavio.aiows.android.box.device.prodemo

/**
 * Switches Agent Live as the panel's send asks: OFF turns live off; a start enters agent mode
 * first when keyed (a grant or the device-default route), prepares audio, and turns live on unless
 * the user starts it with the device button.
 */
internal suspend fun ProAgentLiveControl.setAgentLive(
    enabled: Boolean,
    viaButton: Boolean,
    grant: ProLiveClient.KeyedLiveConsent?,
    deviceDefault: Boolean,
) {
    if (!enabled) return setEnabled(false)
    if (grant != null || deviceDefault) enterAgentModeWhenIdle()
    prepareAudio()
    if (!viaButton) setEnabled(true)
}
