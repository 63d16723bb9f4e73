/*
 * Sends a device's pending automatic-import choice to the server, with at most one request per
 * scoped key. flush reads the pending choice and revision from DeviceAutoImportStore, picks one of
 * three API calls and subscribes on the io scheduler. The result is handled on the main thread and
 * acknowledged to the store only if the scope is unchanged and the server echoed the choice.
 * finish clears the in-flight entry and calls flush again when a different pending choice arrived
 * meanwhile. flush and finish share this object's monitor to guard inFlight.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.DeviceAutomaticImportRequest
import com.bravavio.aiows.android.common.network.bean.DeviceAutomaticImportResponse
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.SerialDisposable
import io.reactivex.rxjava3.schedulers.Schedulers

object DeviceAutomaticImportCloudSync {
    /**
     * Maps each scoped key to its current request; finish compares entries by identity, so a
     * replaced request cannot remove its successor.
     */
    private val inFlight = mutableMapOf<String, Active>()

    @Synchronized
    fun flush(device: DeviceRef, epoch: Long) {
        val key = DeviceAutoImportStore.scopedKey(device, epoch) ?: return
        val choice = DeviceAutoImportStore.pending(device, epoch) ?: return
        // Passed to acknowledgeMigration as the revision this request was built from; it is 0 when
        // the key has no revision yet.
        val sentRevision = DeviceAutoImportStore.revisionSnapshot()[key] ?: 0L
        val active = inFlight[key]
        // A request already running for this epoch is left alone; a newer choice is sent later,
        // when finish sees a different nonce.
        if (active?.epoch == epoch) {
            return
        }
        // A request from another epoch is cancelled before being replaced.
        active?.subscription?.dispose()

        val subscription = SerialDisposable()
        val newActive = Active(epoch, subscription)
        inFlight[key] = newActive
        val request: Single<DeviceAutomaticImportResponse> = when {
            choice.migration -> ApiClient.apiService.migrateImportSettings(requireNotNull(choice.migrationRequest()))
            choice.hasAllSettings -> ApiClient.apiService.setImportSettings(requireNotNull(choice.settingsRequest()))
            else -> ApiClient.apiService.setAutomaticImportPreference(
                DeviceAutomaticImportRequest(choice.deviceId, requireNotNull(choice.automatic)),
            )
        }
        subscription.set(
            request
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response ->
                        val resultData = response.data
                        // Skips acknowledging if the scope key changed, the call failed or the
                        // returned data does not match the choice sent.
                        if (DeviceAutoImportStore.scopedKey(device, epoch) == key &&
                            response.success &&
                            choice.matchesResponse(resultData)
                        ) {
                            if (choice.migration && resultData != null) {
                                val affected = DeviceAutoImportStore.acknowledgeMigration(
                                    device,
                                    epoch,
                                    choice,
                                    resultData,
                                    sentRevision,
                                )
                                affected?.forEach { affectedDevice ->
                                    BleDeviceManager.peekInstance()
                                        ?.onAutomaticImportPreferenceRestored(affectedDevice, epoch)
                                }
                            } else {
                                DeviceAutoImportStore.acknowledge(
                                    device,
                                    epoch,
                                    choice,
                                )
                            }
                        }
                        // Runs on both success and error, so the in-flight entry is released
                        // either way.
                        finish(key, newActive, device, epoch, choice.nonce)
                    },
                    { finish(key, newActive, device, epoch, choice.nonce) },
                ),
        )
    }

    private fun finish(key: String, active: Active, device: DeviceRef, epoch: Long, sentNonce: String) {
        val isCurrent = synchronized(this) {
            // This is a stale completion from a superseded request, so only its own subscription
            // is disposed.
            if (inFlight[key] !== active) return@synchronized false
            inFlight.remove(key)
            true
        }
        active.subscription.dispose()
        if (!isCurrent) {
            return
        }

        // A newer choice was queued while this request was running; send it now.
        val pending = DeviceAutoImportStore.pending(device, epoch)
        if (pending != null && pending.nonce != sentNonce) {
            flush(device, epoch)
        }
    }

    private data class Active(
        val epoch: Long,
        val subscription: SerialDisposable,
    )
}
