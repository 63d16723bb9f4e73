package com.bravavio.aiows.android.common.network.bean

/**
 * Binding status data.
 *
 * [bond_pairing_allowed]: server-side bond pairing admission when present; otherwise derived from [statuses].
 */
data class BindingStatusData(
    val statuses: List<NameBindStatus>,
    val bond_pairing_allowed: Boolean? = null,
) {
    /**
     * Prefer [bond_pairing_allowed]; if null, returns false when any provider is bound by another account,
     * otherwise null (no restriction).
     */
    fun bondPairingAdmission(): Boolean? {
        // An explicit server value, true or false, wins over anything derived from statuses.
        bond_pairing_allowed?.let { return it }
        // One provider bound by another account is enough to refuse; null otherwise means no
        // restriction.
        if (statuses.any { it.bound_by_other }) {
            return false
        }
        return null
    }
}
