package com.bravavio.aiows.android.box.device.prodemo

// FILE: ScanConnect.kt
// PURPOSE: Connect the control to the headset picked from the scan results.
internal suspend fun ProHeadsetControl.connectFound(selected: ProHeadset) =
    connect(selected.mac)
