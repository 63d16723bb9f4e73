package com.bravavio.aiows.android.box.device.prodemo

/** Capture mode chosen before a Pro capture starts. */
enum class ProExperienceMode { ARCHIVE, TRANSCRIPT, LISTEN }
