package com.bravavio.aiows.android.box.device.prodemo

// FILE: ScanList.kt
// PURPOSE: List the headsets the control has found.
internal suspend fun ProHeadsetControl.listHeadsets(): List<ProHeadset> = list()
