package com.bravavio.aiows.android.box.device.prodemo

/** Capture mode chosen before a Pro capture starts. */
internal enum class ProExperienceMode { ARCHIVE, TRANSCRIPT, LISTEN }
