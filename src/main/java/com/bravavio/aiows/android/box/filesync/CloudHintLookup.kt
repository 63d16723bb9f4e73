package com.bravavio.aiows.android.box.filesync

import android.view.View
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the card id recorded for this file in the device's remote-state
// snapshot; null when the file has no key or no state.
internal suspend fun cloudHintLookup(
        source: CardFileInfoEntity,
        button: View,
): String? =
        withContext(Dispatchers.IO) {
          // Files without a device key cannot be matched in the snapshot, so the lookup stops
          // before any snapshot read.
          val key = source.deviceFileKey ?: return@withContext null
          DeviceFileCatalogSnapshotStore.readRemoteStates(button.context, source.deviceMac)[key]
                  ?.cardId
        }
