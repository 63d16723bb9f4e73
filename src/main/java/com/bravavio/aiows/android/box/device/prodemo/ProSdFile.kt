package com.bravavio.aiows.android.box.device.prodemo

/** One recording in the card's file catalogue. */
internal data class ProSdFile(val fileName: String)
