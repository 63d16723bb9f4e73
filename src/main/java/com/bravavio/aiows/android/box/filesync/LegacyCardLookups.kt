/*
 * Two lookups for the legacy card flow. Each returns null when no owner epoch token is supplied.
 * One recovers the stored device-file identity through the Room DAO under the account epoch gate.
 * The other reads a device clock recording epoch, but only for files tied to the same owner.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.clock.DeviceClockStore
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

internal suspend fun legacyCardRecoveredIdentity(
    ownerEpochToken: AccountEpochToken?,
    service: FileSyncService,
    cardFileInfoEntity: CardFileInfoEntity
): CardFileInfoEntity? {
    // With no token there is no gate to check against, so recovery is skipped.
    val token = ownerEpochToken ?: return null
    val dao = HeraLedgerDatabase.getInstance(service.applicationContext)
        .cardFileInfoEntityDao()
    return SyncedDeviceFileStore.recoverLegacyDeviceFileKey(
        dao = dao,
        gate = AccountEpochGates.get(service.applicationContext),
        token = token,
        expected = cardFileInfoEntity
    )
}

internal suspend fun legacyCardVerifiedClockEpochMs(
    ownerEpochToken: AccountEpochToken?,
    cardFileInfoEntity: CardFileInfoEntity,
    service: FileSyncService
): Long? {
    // The token is kept only if the entity's owner fingerprint matches it and the file came from a
    // HERA_CLIP device. Otherwise the result is null.
    val token = ownerEpochToken
        ?.takeIf {
            cardFileInfoEntity.ownerFingerprint == it.ownerFingerprint &&
                cardFileInfoEntity.sourceDeviceType == DeviceType.HERA_CLIP.apiValue
        } ?: return null
    // A null or blank MAC returns null instead of querying the clock store.
    val deviceMac = cardFileInfoEntity.deviceMac?.takeIf { it.isNotBlank() } ?: return null
    // The lookup is keyed by the token's generation together with device type, MAC and file name.
    return DeviceClockStore.recordingEpoch(
        context = service.applicationContext,
        accountEpoch = token.generation,
        type = DeviceType.HERA_CLIP,
        mac = deviceMac,
        fileName = cardFileInfoEntity.fileName
    )
}
