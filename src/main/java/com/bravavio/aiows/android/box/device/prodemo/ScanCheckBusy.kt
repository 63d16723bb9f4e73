package com.bravavio.aiows.android.box.device.prodemo

// FILE: ScanCheckBusy.kt
// PURPOSE: Refuse to scan while the headset reports a busy stage (2 to 6).
internal suspend fun ProHeadsetControl.startScan() {
    // Stages 2 through 6 count as busy; any other stage proceeds to scan.
    val number = stage().number
    if (number in 2..6) throw ProDemoQueryBusyException("HEADSET") else scan()
}
