/*
 * Immutable value holding one ready archive file's name, mode, byte count and seconds count.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal data class ProArchiveReadyFile(
    val name: String,
    val mode: Int,
    val bytes: Long,
    val seconds: Long,
)
