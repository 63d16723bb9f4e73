package com.bravavio.aiows.android.box.device

/**
 * Where device management goes after an unbind made under [accountEpoch]: Home once the bound
 * list of that account is ready and empty, else the device list. Resolves once.
 */
internal class PostUnbindNavigation(val accountEpoch: Long) {
  enum class Destination { Home, Devices }

  var consumed: Boolean = false
    private set

  /** Null while [state] is not yet a ready list, or once resolved. */
  fun consume(state: BoundDevicesState): Destination? {
    if (consumed) return null
    val ready = state as? BoundDevicesState.Ready ?: return null
    consumed = true
    // A list of another account leaves the user on the device list.
    return if (ready.accountEpoch == accountEpoch && ready.devices.isEmpty()) Destination.Home else Destination.Devices
  }
}
