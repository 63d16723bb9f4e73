/*
 * Acquires a network through the gateway and hands it a callback that sets the shared lost flag.
 */
package com.bravavio.aiows.android.box.filesync

import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun acquireWifiNetwork(
    gateway: Mr20WifiNetworkGateway,
    credentials: Mr20WifiCredentials,
    lost: AtomicBoolean,
): Mr20WifiNetworkResult = gateway.acquire(credentials) { lost.set(true) }
