package com.bravavio.aiows.android.box.device

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochGate

/**
 * Persists the user-selected active device per user.
 *
 * * Corrupt data is treated as an absent value; future calls can overwrite it with a valid value.
 */
class ActiveDeviceStore(
    private val storage: ActiveDeviceStorage,
) {

    fun get(userId: String): ActiveDevice? {
        // A blank MAC counts as nothing stored, so the method returns null without reading the
        // type.
        val mac = storage.getString(macKey(userId))?.takeIf { it.isNotBlank() }
        if (mac == null) {
            return null
        }
        // A missing type becomes Int.MIN_VALUE, which is also what markSelectionRequired writes,
        // so both paths resolve to UNKNOWN and return null.
        val type = DeviceType.fromApiValue(storage.getInt(typeKey(userId)) ?: Int.MIN_VALUE)
        if (type == DeviceType.UNKNOWN) return null
        return ActiveDevice(userId, DeviceRef(mac, type))
    }

    fun set(active: ActiveDevice): Boolean {
        return storage.put(
            macKey(active.userId) to active.ref.normalizedMac,
            typeKey(active.userId) to requireNotNull(active.ref.type.apiValue),
        )
    }

    /**
     * Returns the stored active device for an open, matching account. When nothing is stored yet, a bound
     * legacy HERA clip with a key and no unresolved operations (and, if given, a matching bound binding)
     * is persisted as the active device.
     */
    fun restoreForStartup(
        userId: String,
        account: AccountEpochGate.Snapshot,
        expectedOwnerFingerprint: String,
        legacyRef: DeviceRef?,
        legacyBound: Boolean,
        hasLegacyKey: Boolean,
        legacyBinding: DeviceBindingState?,
        hasUnresolvedOperations: Boolean,
    ): ActiveDevice? {
        // Restoring is refused for a closed account, a different owner, or while identity cleanup
        // is pending.
        if (account.state != AccountEpochGate.State.OPEN ||
            account.ownerFingerprint != expectedOwnerFingerprint ||
            account.pendingIdentityCleanup
        ) return null
        get(userId)?.let { return it }
        // Any leftover raw value, including the selection-required sentinel or a corrupt entry,
        // blocks the legacy upgrade so an explicit user state is never overwritten.
        if (storage.getString(macKey(userId)) != null || storage.getInt(typeKey(userId)) != null) return null
        val legacy = legacyRef ?: return null
        if (legacy.type != DeviceType.HERA_CLIP || !legacyBound || !hasLegacyKey || hasUnresolvedOperations)
            return null
        legacyBinding?.let { binding ->
            if (binding.userId != userId ||
                DeviceBindingState.normalizeMac(binding.deviceMac) != legacy.normalizedMac ||
                binding.deviceType != DeviceType.HERA_CLIP ||
                binding.phase != DeviceBindingPhase.BOUND ||
                binding.desiredState != DeviceBindingDesiredState.BOUND
            ) return null
        }
        // The upgraded reference is rebuilt from the normalized MAC so the stored key matches
        // later lookups.
        val upgraded = ActiveDevice(userId, DeviceRef(legacy.normalizedMac, DeviceType.HERA_CLIP))
        // The device is returned only if the write succeeded; a failed put yields null rather than
        // an unsaved active device.
        return upgraded.takeIf { set(it) }
    }

    fun clear(userId: String): Boolean = storage.remove(macKey(userId), typeKey(userId))

    /**
     * Parks the account in an explicit durable waiting state until the user picks a device.
     */
    fun markSelectionRequired(userId: String): Boolean = storage.put(
        macKey(userId) to SELECTION_REQUIRED,
        typeKey(userId) to Int.MIN_VALUE,
    )

    /**
     * Only the sentinel string counts; a cleared or absent entry reports false.
     */
    fun requiresSelection(userId: String): Boolean = storage.getString(macKey(userId)) == SELECTION_REQUIRED

    /**
     * Prefixing the user id's length keeps keys for different ids from colliding when an id itself
     * contains the separator.
     */
    private fun macKey(userId: String) = "active_${userId.length}_$userId|mac"

    private fun typeKey(userId: String) = "active_${userId.length}_$userId|type"

    companion object {
        private const val PREFS_NAME = "active_device"
        // Sentinel stored in place of a MAC while the user must pick a device.
        private const val SELECTION_REQUIRED = "__selection_required__"

        fun fromContext(context: android.content.Context): ActiveDeviceStore {
            val prefs = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
            return ActiveDeviceStore(SharedPreferencesActiveDeviceStorage(prefs))
        }
    }
}
