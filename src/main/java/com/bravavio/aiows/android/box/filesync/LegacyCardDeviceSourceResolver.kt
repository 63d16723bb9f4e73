/*
 * Decides, card by card, whether an uploaded audio row imported from a bound device, with no owner
 * fingerprint or source device type, can be proven to belong to the given account, and returns a
 * deletion proof for it. `resolve` reads the audio row, the card's user, the bound-device list and
 * the cached device catalog, then rebuilds a `DeviceDeletionTarget`. It either reuses a stored
 * proof or creates one and saves it. The account is checked on every card and inside the save
 * transaction.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import androidx.room.withTransaction
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.db.AppDatabase
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import java.io.File

internal class LegacyCardDeviceSourceResolver(
    private val context: Context,
    private val database: HeraLedgerDatabase,
    private val persistence: RoomDeviceDeletionPersistence,
    private val currentAccount: () -> DeviceDeletionAccount,
) {
    /**
     * Returns card id and proof pairs; a card that fails any check is skipped, not reported.
     */
    suspend fun resolve(
        cardIds: List<String>,
        account: DeviceDeletionAccount,
        ownedKeys: Set<String>,
    ): List<Pair<String, DeviceImportProof>> {
        val proofs = mutableListOf<Pair<String, DeviceImportProof>>()
        val cardDao = AppDatabase.getDatabase(context).cardEntityDao()
        val audioDao = database.cardFileInfoEntityDao()
        val refs =
            BleDeviceManager.getInstance(context).boundDevices.value.mapNotNull { it.ref }
        // `distinct` keeps a repeated card id from being processed twice.
        for (cardId in cardIds.distinct()) {
            // Throws `IllegalStateException` on an account switch, which drops every proof
            // collected so far.
            check(currentAccount() == account)
            val record = audioDao.queryUploadedByCardId(cardId) ?: continue
            if (record.ownerFingerprint != null || record.sourceDeviceType != null) continue
            val key = record.deviceFileKey ?: continue
            // Keys already in `ownedKeys` need no legacy proof.
            if (key in ownedKeys) continue
            val card = cardDao.queryByCardId(cardId) ?: continue
            val cardFingerprint = AccountEpochGate.fingerprintOf("https://api.backend.example", card.user_id)
            if (cardFingerprint != account.ownerFingerprint) continue
            val matches =
                refs.filter { it.normalizedMac.equals(record.deviceMac, ignoreCase = true) }.distinct()
            // Zero or several bound devices with this MAC leave the source ambiguous, so the card
            // is skipped.
            val ref = matches.singleOrNull() ?: continue
            val facts = DeviceFileCatalogSnapshotStore.readFacts(context, record.deviceMac)
            // Exactly one catalog file in the row's directory must rebuild to the stored key; none
            // or several skips the card.
            val fileInfo =
                facts.filesByCompleteDir[record.deviceDir]?.singleOrNull { file ->
                    SyncedDeviceFileStore.buildKey(requireNotNull(record.deviceMac), file.dir, file.fileName) == key
                } ?: continue
            val target =
                DeviceDeletionTarget(
                    ref.type,
                    requireNotNull(record.deviceMac),
                    key,
                    fileInfo.dir,
                    fileInfo.fileName,
                    fileInfo.duration.toLong(),
                    fileInfo.catalogSizeBytes,
                )
            // A stored proof is reused only if its target still matches the catalog. Otherwise the
            // card is skipped and no new proof is made, because `continue` runs in both cases.
            persistence.latestProof(account.ownerFingerprint, target)?.let { existing ->
                if (existing.target.matchesCatalog(target)) proofs += cardId to existing
                continue
            }
            val audioPath = record.audioFilePath ?: continue
            val canonicalExisting = File(audioPath).canonicalPath ?: continue
            val recordingId = SyncedDeviceFileStore.recordingId(record.fileName)
            // Skip when another row of the same recording points at the same audio file.
            val shared =
                audioDao.queryByRecordingId(recordingId).any { sibling ->
                    sibling.deviceFileKey != key &&
                        File(sibling.audioFilePath ?: return@any false).canonicalPath ==
                        canonicalExisting
                }
            if (shared) continue
            val roots =
                listOf(
                    CandidatePartialCleaner.transcriptionDir(context),
                    File(context.filesDir, "device_import_recordings"),
                )
            // Roots are tried in order, and the first non-null proof wins.
            val proof =
                roots.firstNotNullOfOrNull { root ->
                    LegacyDeviceImportProof.create(
                        row = record,
                        owner = account.ownerFingerprint,
                        cardOwner = cardFingerprint,
                        target = target,
                        wasImported =
                            SyncedDeviceFileStore.isSynced(record.deviceMac, fileInfo),
                        controlledRoot = root,
                        nowMillis = System.currentTimeMillis(),
                    )
                } ?: continue
            database.withTransaction {
                if (currentAccount() != account) throw IllegalStateException("legacy source changed")
                // Rereading the row inside the transaction aborts the save if it changed after it
                // was first read.
                if (audioDao.queryById(record.id) != record) {
                    throw IllegalStateException("legacy source changed")
                }
                persistence.saveProof(proof)
                check(currentAccount() == account)
            }
            proofs += cardId to proof
        }
        return proofs
    }
}
