/*
 * Maps pairing, permission, radio, location and connection conditions to one reconnect action,
 * checking them in a fixed priority order where the first failing condition wins.
 */
package com.bravavio.aiows.android.box.device

/** Pure decision for the next step when reconnecting to the paired BLE device. */
object BleReconnectReadiness {
  fun decide(
    hasPairedDevice: Boolean,
    connectionState: ConnectionState,
    hasRequiredPermissions: Boolean,
    bluetoothEnabled: Boolean,
    needsLocationService: Boolean,
    locationEnabled: Boolean,
  ): BleReconnectAction =
    when {
      !hasPairedDevice -> BleReconnectAction.NO_PAIRED_DEVICE
      !hasRequiredPermissions -> BleReconnectAction.REQUEST_PERMISSION
      !bluetoothEnabled -> BleReconnectAction.REQUEST_BLUETOOTH_ENABLE
      // A connected link counts as active before the location check, while connecting,
      // key-verifying or reconnecting states count only once location needs are met.
      connectionState == ConnectionState.CONNECTED -> BleReconnectAction.NOOP_ALREADY_ACTIVE
      needsLocationService && !locationEnabled -> BleReconnectAction.REQUEST_LOCATION_ENABLE
      connectionState == ConnectionState.CONNECTING ||
        connectionState == ConnectionState.KEY_VERIFYING ||
        connectionState == ConnectionState.RECONNECTING -> BleReconnectAction.NOOP_ALREADY_ACTIVE
      else -> BleReconnectAction.RECONNECT
    }
}
