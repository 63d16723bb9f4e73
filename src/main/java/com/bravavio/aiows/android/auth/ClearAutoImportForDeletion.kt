/*
 * Calls DeviceAutoImportStore.clearForAccountDeletion once for the previousUserId given at
 * construction.
 */
package com.bravavio.aiows.android.auth

import com.bravavio.aiows.android.box.device.DeviceAutoImportStore

internal class ClearAutoImportForDeletion(
    private val previousUserId: String,
) {
    suspend operator fun invoke() {
        DeviceAutoImportStore.clearForAccountDeletion(previousUserId)
    }
}
