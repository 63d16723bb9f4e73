/*
 * Checks a bound-device target against the current bound-devices state and account epoch before
 * the device is opened, read or controlled. Every query goes through resolve, which needs a Ready
 * state and matching epochs, and requires exactly one device matching ID, type and normalized MAC
 * that is not pending unbind. resolveForRead falls back to the last confirmed list when the state
 * is not Ready. The session checks also need a connected, idle session for the same ref and epoch.
 */
package com.bravavio.aiows.android.box.device

/**
 * Account-epoch-scoped data for opening one bound device. Server ID is optional; type and MAC
 * identify the device within the account's bound devices.
 */
data class BoundDeviceDetailsTarget(
  val accountEpoch: Long,
  val deviceId: Int?,
  val rawDeviceType: Int,
  val normalizedMac: String,
) {
  fun resolve(state: BoundDevicesState, openAccountEpoch: Long?): BoundDeviceSummary? {
    if (state !is BoundDevicesState.Ready ||
      state.accountEpoch != accountEpoch ||
      openAccountEpoch != accountEpoch
    ) {
      return null
    }
    // singleOrNull returns null for zero or duplicate matches, so an ambiguous list resolves to
    // nothing.
    return state.devices
      .filter {
        it.deviceId == deviceId &&
          it.rawDeviceType == rawDeviceType &&
          DeviceBindingState.normalizeMac(it.fullMac) == normalizedMac
      }
      .singleOrNull()
      ?.takeUnless { it.accountUnbindPending }
  }

  fun resolveForRead(
    state: BoundDevicesState,
    openAccountEpoch: Long?,
    lastConfirmed: List<BoundDeviceSummary>,
  ): BoundDeviceSummary? {
    if (definitelyRetired(state, openAccountEpoch)) return null
    if (state is BoundDevicesState.Ready) return resolve(state, openAccountEpoch)
    // The state is not Ready but the epochs match, so resolve against the last confirmed list
    // under this target's epoch.
    return resolve(
      BoundDevicesState.Ready(accountEpoch, lastConfirmed),
      openAccountEpoch,
    )
  }

  fun verifiedControlSession(
    state: BoundDevicesState,
    openAccountEpoch: Long?,
    session: DeviceSession?,
    active: DeviceRef?,
    connection: ConnectionState,
    switching: DeviceSwitchState,
  ): DeviceSession? {
    val summary = resolve(state, openAccountEpoch) ?: return null
    if (!summary.connectable || summary.bindingRecoveryPending) return null
    val ref = summary.ref ?: return null
    // A null session fails the epoch check because null never equals the non-null accountEpoch.
    if (session?.accountEpoch != accountEpoch ||
      session.ref != ref ||
      active != ref ||
      connection != ConnectionState.CONNECTED ||
      switching != DeviceSwitchState.Idle
    ) {
      return null
    }
    return session
  }

  /**
   * Retired when no account is open, the epochs differ, or a Ready state no longer resolves the
   * device; a state that is only not Ready never counts as retired.
   */
  fun definitelyRetired(state: BoundDevicesState, openAccountEpoch: Long?): Boolean =
    openAccountEpoch == null ||
      openAccountEpoch != accountEpoch ||
      state.accountEpoch != accountEpoch ||
      (state is BoundDevicesState.Ready && resolve(state, openAccountEpoch) == null)

  fun firmwareSession(
    state: BoundDevicesState,
    openAccountEpoch: Long?,
    session: DeviceSession?,
    active: DeviceRef?,
    connection: ConnectionState,
    switching: DeviceSwitchState,
  ): DeviceSession? =
    verifiedControlSession(state, openAccountEpoch, session, active, connection, switching)

  fun matchesPreferenceBinding(
    state: BoundDevicesState,
    openAccountEpoch: Long?,
    preferenceBindingId: Int?,
  ): Boolean {
    val id = deviceId ?: return false
    if (id <= 0 || preferenceBindingId != id) return false
    return resolve(state, openAccountEpoch)?.ref?.type?.isRecordingDevice == true
  }

  companion object {
    fun of(epoch: Long, device: BoundDeviceSummary): BoundDeviceDetailsTarget? {
      val mac = DeviceBindingState.normalizeMac(device.fullMac)
      // A blank normalized MAC or a pending unbind yields no target.
      if (mac.isBlank() || device.accountUnbindPending) return null
      return BoundDeviceDetailsTarget(epoch, device.deviceId, device.rawDeviceType, mac)
    }
  }
}
