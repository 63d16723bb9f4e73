/*
 * Works out what the device switcher shows from a BoundDevicesState. devices() uses the bound list
 * once it is Ready. While that list is loading or unavailable, it falls back to the single entry
 * built by localCurrent(), or to nothing. status() combines the state with a retrying flag to pick
 * a DeviceSwitcherRosterStatus. All three functions are stateless, so callers build the local
 * entry first and then pass it to devices().
 */
package com.bravavio.aiows.android.box.device

object DeviceSwitcherRoster {
    fun devices(
        state: BoundDevicesState,
        localCurrent: BoundDeviceSummary?,
    ): List<BoundDeviceSummary> = when (state) {
        is BoundDevicesState.Ready -> state.devices
        is BoundDevicesState.Loading -> listOfNotNull(localCurrent)
        is BoundDevicesState.Unavailable -> listOfNotNull(localCurrent)
    }

    fun status(
        state: BoundDevicesState,
        retrying: Boolean,
    ): DeviceSwitcherRosterStatus = when (state) {
        is BoundDevicesState.Ready -> when {
            // For a Ready list, retrying matters only after a failed refresh. With no failure the
            // status is NONE; after a failure it is LOADING while retrying and REFRESH_FAILED
            // otherwise.
            !state.refreshFailed -> DeviceSwitcherRosterStatus.NONE
            retrying -> DeviceSwitcherRosterStatus.LOADING
            else -> DeviceSwitcherRosterStatus.REFRESH_FAILED
        }
        is BoundDevicesState.Loading -> DeviceSwitcherRosterStatus.LOADING
        is BoundDevicesState.Unavailable -> when {
            retrying -> DeviceSwitcherRosterStatus.LOADING
            else -> DeviceSwitcherRosterStatus.LOAD_FAILED
        }
    }

    fun localCurrent(
        active: DeviceRef?,
        name: String?,
        connectable: Boolean,
    ): BoundDeviceSummary? {
        val identity = active ?: return null
        // UNKNOWN has a null apiValue, so an unknown active device yields null and never appears
        // in the fallback list.
        val cloudValue = identity.type.apiValue ?: return null
        return BoundDeviceSummary(
            identity = identity,
            androidType = cloudValue,
            normalizedCode = null,
            name = name.orEmpty(),
            productNameRes = DeviceUiProfileRegistry.profileFor(identity.type).productNameRes,
            normalizedMac = identity.normalizedMac,
            connectable = connectable,
            model = DeviceModel.forDevice(null, identity.type),
        )
    }
}
