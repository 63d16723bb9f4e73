/*
 * Awaits the next reply on the source's control channel, returning null after the channel closes.
 */
package com.bravavio.aiows.android.box.filesync

internal suspend fun readControlReply(source: Mr20LiveBleSource): String? = source.controls.receiveCatching().getOrNull()
