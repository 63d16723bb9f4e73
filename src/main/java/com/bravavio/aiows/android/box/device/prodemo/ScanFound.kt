package com.bravavio.aiows.android.box.device.prodemo

// FILE: ScanFound.kt
// PURPOSE: List the headsets found by the scan.
internal suspend fun ProHeadsetControl.readScanResults(): List<ProHeadset> = list()
