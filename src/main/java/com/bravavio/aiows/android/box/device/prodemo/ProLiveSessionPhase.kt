package com.bravavio.aiows.android.box.device.prodemo

/** Where a pro live session stands, as [ProLiveWire.phase] reads it from a snapshot. */
enum class ProLiveSessionPhase { WAITING, LIVE, STOPPING, ENDED }
