/*
 * Builds a capped list of device names for a binding-status query, turns the reply into a state
 * per name, and attaches those states to devices. collectQueryNames feeds the query, resolveStates
 * reads the reply, and join applies the map.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.device.model.BindState
import com.bravavio.aiows.android.common.network.bean.NameBindStatus

object BindingStatusJoiner {

    const val MAX_QUERY_NAMES = 50

    /**
     * Colons are stripped and the last six characters are lowercased, so "AA:BB:CC:DD:EE:FF" gives
     * the suffix "ddeeff"; a null or blank address gives a fixed name.
     */
    fun fallbackNameOf(address: String?): String =
        if (!address.isNullOrBlank()) "Hera_${address.replace(":", "").takeLast(6).lowercase()}"
        else "Hera Device"

    /**
     * A name equal to the fallback for its own address is skipped, because it says nothing beyond
     * the address.
     */
    fun isQueryableName(name: String?, address: String?): Boolean =
        !name.isNullOrBlank() && name != fallbackNameOf(address)

    // Strongest signal first, so the capped query keeps the nearest devices.
    fun <T> collectQueryNames(
        devices: List<T>,
        nameOf: (T) -> String?,
        addressOf: (T) -> String?,
        rssiOf: (T) -> Int,
        exclude: Set<String> = emptySet(),
    ): List<String> = devices
        .sortedByDescending { rssiOf(it) }
        .mapNotNull { device ->
            nameOf(device)?.takeIf { isQueryableName(it, addressOf(device)) }?.takeIf { it !in exclude }
        }
        .distinct()
        .take(MAX_QUERY_NAMES)

    /**
     * Self binding takes precedence when both flags are true.
     */
    fun toBindState(boundBySelf: Boolean, boundByOther: Boolean): BindState = when {
        boundBySelf -> BindState.BOUND_SELF
        boundByOther -> BindState.BOUND_OTHER
        else -> BindState.UNBOUND
    }

    fun resolveStates(
        queriedNames: List<String>,
        statuses: List<NameBindStatus>?,
    ): Map<String, BindState> {
        // A null reply is treated as empty; if two statuses share a name, the last one wins.
        val byName = (statuses.orEmpty()).associateBy { it.device_name }
        // A queried name that is missing from the reply becomes UNBOUND, not UNKNOWN.
        return queriedNames.associateWith { name ->
            byName[name]?.let { toBindState(it.bound_by_self, it.bound_by_other) } ?: BindState.UNBOUND
        }
    }

    /**
     * Devices whose name is not in states, for example ones never queried, get UNKNOWN.
     */
    fun <T, R> join(
        devices: List<T>,
        states: Map<String, BindState>,
        nameOf: (T) -> String,
        copyWith: (T, BindState) -> R,
    ): List<R> = devices.map { device ->
        copyWith(device, states[nameOf(device)] ?: BindState.UNKNOWN)
    }
}
