/*
 * Feeds automatic import preference changes to a collector; load suspends until the flow
 * completes.
 */
package com.bravavio.aiows.android.box.device

internal class AutoImportLoader(private val activity: DeviceSettingsActivity) {
    suspend fun load() {
        DeviceAutoImportStore.preferenceChanges.collect(AutoImportCollector(activity))
    }
}
