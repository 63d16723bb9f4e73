package com.bravavio.aiows.android.box.filesync

/** Acquires a network for the given device Wi-Fi credentials. */
internal interface Mr20WifiNetworkGateway {
    suspend fun acquire(
        credentials: Mr20WifiCredentials,
        onLost: () -> Unit,
    ): Mr20WifiNetworkResult
}
