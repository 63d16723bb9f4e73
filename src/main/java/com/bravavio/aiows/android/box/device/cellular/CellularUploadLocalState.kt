package com.bravavio.aiows.android.box.device.cellular

import android.content.Context
import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.device.DeviceBindingState
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import java.util.Locale

/**
 * Best-effort persistence of the cellular-upload preference, namespaced by the CURRENT AUTH OWNER
 * FINGERPRINT and the normalized device MAC, so a different account never reads another's value.
 *
 * Integrity model (deliberately simple since this is UX, not a security boundary):
 *  - keys are ns per owner so a different account never reads another's value → default false;
 *  - reads FAIL CLOSED to false if no owner is current (signed-out) or if the stored value is
 *    unreadable / older than [FRESHNESS_MS] (6h); OFF is accepted whenever readable (never fabricated ON).
 */
internal object CellularUploadLocalState : CellularUploadLocalStore {

    private const val KEY_PREFIX = "cellular_upload_enabled_"
    private const val KEY_AT_PREFIX = "cellular_upload_enabled_at_"
    /** The currently-applied transport mode, kept apart from the enabled flag. */
    private const val KEY_MODE_PREFIX = "cellular_upload_txmode_"
    /** Upload-on older than this is treated as not-ON (re-enable refreshes it). */
    private const val FRESHNESS_MS = 6L * 60 * 60 * 1000

    override fun setUploadEnabled(deviceMac: String?, enabled: Boolean) {
        val k = keyFor(deviceMac) ?: return
        // Best-effort, never throws: storage faults must not crash the BLE/cellular flow.
        runCatching {
            SharedPreferencesUtil.putBoolean(k, enabled)
            // The timestamp is rewritten on every set, including OFF, so re-enabling always
            // restarts the 6h window.
            SharedPreferencesUtil.putLong(keyFor(deviceMac, KEY_AT_PREFIX) ?: "", System.currentTimeMillis())
        }
    }

    override fun isUploadEnabled(deviceMac: String?): Boolean {
        val k = keyFor(deviceMac) ?: return false
        return runCatching {
            // OFF or a missing flag returns false before the timestamp is consulted, so OFF never
            // depends on freshness.
            if (!SharedPreferencesUtil.getBoolean(k, false)) return@runCatching false
            val setAt = SharedPreferencesUtil.getLong(keyFor(deviceMac, KEY_AT_PREFIX) ?: "", 0L)
            val now = System.currentTimeMillis()
            // Fail closed: missing timestamp (0) or out-of-range/future → not ON.
            val age = now - setAt
            // Upper bound excludes FRESHNESS_MS itself: a value set exactly 21,600,000 ms ago
            // reads false; a clock moved backwards gives negative age and also reads false.
            age in 0..(FRESHNESS_MS - 1)
        }.getOrDefault(false)
    }

    override fun setAppliedTransferMode(deviceMac: String?, mode: String?) {
        val k = keyFor(deviceMac, KEY_MODE_PREFIX) ?: return
        runCatching {
            // Null clears the stored mode rather than storing a marker, so reads then return null.
            if (mode == null) SharedPreferencesUtil.removeKey(k)
            else SharedPreferencesUtil.putString(k, mode)
        }
    }

    override fun appliedTransferMode(deviceMac: String?): String? {
        val k = keyFor(deviceMac, KEY_MODE_PREFIX) ?: return null
        // An empty or blank stored string reads as null, the same as no stored mode.
        return runCatching { SharedPreferencesUtil.getString(k, "") }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /** The persisted key for [deviceMac] under the CURRENT owner, or null when the MAC is blank or no
     * owner is current (signed-out → fail closed; reads default false and writes are dropped). */
    private fun keyFor(deviceMac: String?, prefix: String = KEY_PREFIX): String? {
        // MAC is normalized and uppercased with Locale.ROOT so differently formatted forms of one
        // MAC share a key regardless of device locale.
        val identity = DeviceBindingState.normalizeMac(deviceMac ?: "")
            .takeIf { it.isNotBlank() }
            ?.uppercase(Locale.ROOT) ?: return null
        val owner = currentOwnerFingerprint() ?: return null // fail closed: no owner ⇒ false
        // Example: owner "abc", MAC "AA:BB" with the default prefix gives
        // "cellular_upload_enabled_abc_AA:BB".
        return prefix + owner + "_" + identity
    }

    private fun currentOwnerFingerprint(): String? {
        val app = runCatching { HeraApp.instance }.getOrNull() ?: return null
        val context: Context = app
        val snapshot = runCatching { AccountEpochGates.get(context).snapshot() }.getOrNull() ?: return null
        val ownerFingerprint = snapshot.ownerFingerprint
        // Only an OPEN gate with a fingerprint yields an owner; any other state drops writes and
        // defaults reads.
        return if (ownerFingerprint != null && snapshot.state == AccountEpochGate.State.OPEN) ownerFingerprint else null
    }
}
