/*
 * Keeps clock metadata as one JSON file per owner under the app's files directory and resolves
 * recording times for device files from it. The journal reads and writes each file through
 * AtomicFile, so a write either replaces the whole file or leaves the previous one.
 * recordingEpochs first checks that the account generation, owner fingerprint, session user and
 * bound device all agree. It then filters the journal history to that device and checks the
 * account token again before resolving each file name.
 */
package com.bravavio.aiows.android.box.device.clock

import android.content.Context
import android.util.AtomicFile
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.box.device.DeviceBindingPhase
import com.bravavio.aiows.android.box.device.DeviceBindingStateStore
import com.bravavio.aiows.android.box.device.DeviceType
import java.io.File

class DeviceClockStore private constructor(private val root: File) {
    internal val journal = DeviceClockJournal(object : DeviceClockPersistence {
        // A file counts as present when either it or its .bak backup exists, because AtomicFile
        // can read from the backup; otherwise the result is null.
        override fun read(owner: String): String? = file(owner).takeIf { it.exists() || File("${it.path}.bak").exists() }
            ?.let { AtomicFile(it).openRead().bufferedReader().use { reader -> reader.readText() } }

        override fun write(owner: String, value: String): Boolean {
            // False only when the directory is missing and cannot be created; an error after
            // startWrite rolls back through failWrite and is rethrown.
            if (!root.exists() && !root.mkdirs()) return false
            val atomic = AtomicFile(file(owner))
            val stream = atomic.startWrite()
            try {
                stream.write(value.toByteArray(Charsets.UTF_8))
                atomic.finishWrite(stream)
                return true
            } catch (e: Exception) {
                atomic.failWrite(stream)
                throw e
            }
        }
    })
    private fun file(owner: String): File {
        // The owner must be exactly 16 lowercase hex characters, so no separator or dot reaches
        // the file name; anything else throws IllegalArgumentException.
        require(owner.matches(Regex("[0-9a-f]{16}"))); return File(root, "$owner.json")
    }

    fun clearAll() =
        journal.clearWith { if (root.exists() && !root.deleteRecursively()) error("clock metadata cleanup failed") }

    companion object {
        @Volatile
        private var instance: DeviceClockStore? = null
        /**
         * Double-checked locking on the volatile field builds one store per process, rooted in the
         * application context's files directory.
         */
        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: DeviceClockStore(
                File(context.applicationContext.filesDir, "device_clock_context")
            ).also { instance = it }
        }

        fun recordingEpoch(
            context: Context,
            accountEpoch: Long,
            type: DeviceType,
            mac: String,
            fileName: String
        ): Long? {
            // Returns null both when a check fails and when no time resolves for the name.
            return recordingEpochs(context, accountEpoch, type, mac, listOf(fileName))?.get(fileName)
        }

        fun recordingEpochs(
            context: Context,
            accountEpoch: Long,
            deviceType: DeviceType,
            normalizedMac: String,
            fileNames: List<String>
        ): Map<String, Long?>? {
            val accountGate = AccountEpochGates.get(context)
            val accountState = accountGate.snapshot()
            // Each guard returns null: a stale generation, no owner fingerprint, a failed capture,
            // no session or user, a user whose fingerprint differs from the owner, or a device not
            // BOUND with the requested type.
            if (accountState.generation != accountEpoch) return null
            val fingerprint = accountState.ownerFingerprint ?: return null
            val accountToken = accountGate.capture(fingerprint) ?: return null
            val session = HybridAuthManager.getInstance(context).tokenManager.getCurrentSession()
                ?: return null
            val userId = session.userId ?: return null
            if (AccountEpochGates.fingerprintFor(userId) != fingerprint) return null
            val binding = DeviceBindingStateStore.fromContext(context).get(userId, normalizedMac) ?: return null
            if (binding.phase != DeviceBindingPhase.BOUND || binding.deviceType != deviceType) return null
            val store = get(context)
            // History is kept only for the bound device id and the MAC compared
            // case-insensitively; any read or parse failure returns null instead of throwing.
            val history = try {
                store.journal.history(fingerprint)
                    .filter { item ->
                        item.identity.deviceId == binding.deviceId &&
                            item.identity.session.normalizedMac.equals(normalizedMac, ignoreCase = true)
                    }
            } catch (e: Exception) {
                return null
            }
            // Checking the token after the read discards the result if the account changed
            // meanwhile.
            if (!accountGate.isTokenValid(accountToken)) return null
            // One clock reading serves as the fallback for every name in this call.
            val fallbackEpochMs = System.currentTimeMillis()
            return fileNames.associateWith { fileName ->
                DeviceClockRecordingTime.resolve(fileName, history, fallbackEpochMs)
            }
        }
    }
}
