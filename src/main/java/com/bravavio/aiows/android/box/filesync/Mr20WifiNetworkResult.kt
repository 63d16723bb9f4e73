/*
 * Outcome of acquiring the device network: a lease for binding sockets, or Unavailable.
 */
package com.bravavio.aiows.android.box.filesync

internal sealed interface Mr20WifiNetworkResult {
    data class Available(val lease: Mr20WifiNetworkLease) : Mr20WifiNetworkResult
    data object Unavailable : Mr20WifiNetworkResult
}
