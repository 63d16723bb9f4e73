/*
 * Reads fileKey's card id from the stored remote-state snapshot for mac, or returns null.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context

internal suspend fun readCompletedHomeMeetingCardId(
    context: Context,
    mac: String,
    fileKey: String
): String? = DeviceFileCatalogSnapshotStore.readRemoteStates(context, mac)[fileKey]?.cardId
