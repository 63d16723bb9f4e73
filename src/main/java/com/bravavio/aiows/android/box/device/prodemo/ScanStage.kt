package com.bravavio.aiows.android.box.device.prodemo

// FILE: ScanStage.kt
// PURPOSE: Read the headset's current stage.
internal suspend fun ProHeadsetControl.headsetStage(): ProHeadsetStage = stage()
