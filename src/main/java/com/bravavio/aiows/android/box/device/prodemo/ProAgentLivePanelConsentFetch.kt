package com.bravavio.aiows.android.box.device.prodemo

/** Fetches the device's keyed AI-agent live consent. */
private suspend fun fetchKeyedLiveConsent(panel: ProAgentLivePanel): ProLiveClient.KeyedLiveConsent? =
    panel.client.keyedAgentLiveConsent(panel.deviceId)
