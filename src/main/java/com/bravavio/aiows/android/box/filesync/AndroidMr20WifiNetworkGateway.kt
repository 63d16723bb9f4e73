/*
 * Obtains a dedicated Wi-Fi connection to a given SSID and exposes it as a lease that binds
 * sockets to that network. acquire registers one inner ConnectivityLease as both the connectivity
 * callback and the returned lease, then suspends until the first network arrives (Available) or
 * the request fails (Unavailable). The same object keeps receiving callbacks afterwards: it
 * records radio readings for diagnosticFields, reports loss of the chosen network once through
 * onLost, and refuses socket binding once closed or lost. Closing, including through coroutine
 * cancellation, releases the performance lease and unregisters the callback.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiNetworkSpecifier
import android.os.SystemClock
import android.util.Log
import java.net.Socket
import java.net.SocketException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

internal class AndroidMr20WifiNetworkGateway(
    private val requestNetwork: (NetworkRequest, NetworkCallback) -> Unit,
    private val unregisterNetwork: (NetworkCallback) -> Unit,
    private val performanceFactory: () -> Mr20WifiPerformanceLease = { Mr20WifiPerformanceLease() },
) : Mr20WifiNetworkGateway {

    constructor(context: Context) : this(
        context.applicationContext,
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager,
    )

    // Wires the gateway to the real ConnectivityManager, using the application context so the
    // gateway does not hold an activity.
    private constructor(
        applicationContext: Context,
        connectivity: ConnectivityManager,
    ) : this(
        requestNetwork = connectivity::requestNetwork,
        unregisterNetwork = connectivity::unregisterNetworkCallback,
        performanceFactory = { androidMr20WifiPerformanceLease(applicationContext) },
    )

    override suspend fun acquire(
        credentials: Mr20WifiCredentials,
        onLost: () -> Unit,
    ): Mr20WifiNetworkResult {
        return suspendCancellableCoroutine { continuation ->
            val lease = ConnectivityLease(continuation, onLost)
            // Registered before the request so that a cancellation at any point closes the lease
            // and unregisters the callback.
            continuation.invokeOnCancellation { lease.close() }
            try {
                lease.request(buildRequest(credentials))
            } catch (error: Throwable) {
                // A throwing request resolves as Unavailable rather than failing the coroutine. If
                // requestNetwork itself threw, requested is already true, so close tries to
                // unregister and ignores any error.
                lease.onUnavailable()
            }
        }
    }

    private fun buildRequest(
        credentials: Mr20WifiCredentials,
    ): NetworkRequest {
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(credentials.ssid)
            .setWpa2Passphrase(credentials.password)
            .build()
        return NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()
    }

    private inner class ConnectivityLease(
        private val continuation: CancellableContinuation<Mr20WifiNetworkResult>,
        private val lostCallback: () -> Unit,
    ) : NetworkCallback(), Mr20WifiNetworkLease {

        /**
         * Guards all mutable fields below, because connectivity callbacks and caller calls such as
         * bindSocket and close can arrive on different threads.
         */
        private val lock = Any()
        private val performance = performanceFactory()
        /**
         * Lets close unregister only a callback that was actually passed to requestNetwork.
         */
        private var requested = false
        private var closed = false
        private var lossReported = false
        private var selected: Network? = null
        private var radio: Map<String, Any> = emptyMap()
        /**
         * A value of -1 means no Wi-Fi reading has been captured.
         */
        private var radioAt = -1L

        fun request(request: NetworkRequest) = synchronized(lock) {
            // The coroutine may already have been cancelled, and registering then would leak the
            // callback.
            if (closed) return@synchronized
            requested = true
            requestNetwork(request, this)
        }

        override fun onAvailable(network: Network) {
            synchronized(lock) {
                if (closed) return
                if (selected == null) {
                    selected = network
                    performance.available()
                    log("selected_available")
                    // If the resumed coroutine is cancelled before it receives the result, the
                    // handler closes the lease.
                    continuation.resume(
                        Mr20WifiNetworkResult.Available(this),
                    ) { _, _, _ -> close() }
                } else if (selected == network) {
                    log("duplicate_available_ignored")
                } else {
                    // A different network appearing counts as loss of the chosen one. The
                    // selection is kept, so bindSocket then fails.
                    reportLoss("selected_replaced")
                }
            }
        }

        override fun onUnavailable() {
            synchronized(lock) {
                // Only resolves the pending acquire, and once a network is selected the request
                // has already succeeded.
                if (!closed && selected == null) {
                    log("request_unavailable")
                    close()
                    continuation.resume(Mr20WifiNetworkResult.Unavailable) { _, _, _ -> }
                }
            }
        }

        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities,
        ) {
            synchronized(lock) {
                if (closed || selected != network) return
                val info = capabilities.transportInfo as? WifiInfo
                radio = info?.let {
                    mapOf(
                        "rssiDbm" to (it.rssi.takeIf { rssi -> rssi in -126..0 } ?: "UNKNOWN"),
                        "linkMbps" to (it.linkSpeed.takeIf { speed -> speed > 0 } ?: "UNKNOWN"),
                        "rxMbps" to (it.rxLinkSpeedMbps.takeIf { speed -> speed > 0 } ?: "UNKNOWN"),
                        "txMbps" to (it.txLinkSpeedMbps.takeIf { speed -> speed > 0 } ?: "UNKNOWN"),
                        "freqMHz" to (it.frequency.takeIf { value -> value > 0 } ?: "UNKNOWN"),
                    )
                }.orEmpty()
                // Without Wi-Fi transport info the reading is cleared, and diagnostics then show
                // "radio" as "UNKNOWN".
                radioAt = if (info == null) -1L else SystemClock.elapsedRealtime()
            }
        }

        override fun diagnosticFields(): Map<String, Any> {
            return synchronized(lock) {
                // For example, radioAt 1000 and now 3500 give radioAgeMs 2500. The clamp keeps the
                // value in Int range.
                val age = (SystemClock.elapsedRealtime() - radioAt)
                    .coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
                val radioDiagnostic = if (radioAt < 0) {
                    mapOf("radio" to "UNKNOWN")
                } else radio + ("radioAgeMs" to age)
                performance.diagnosticFields() + radioDiagnostic
            }
        }

        override fun onLost(network: Network) {
            synchronized(lock) {
                if (!closed && selected == network) reportLoss("selected_lost")
            }
        }

        private fun reportLoss(reason: String) {
            // Runs under lock, so the caller's onLost is invoked at most once per lease, while the
            // lock is held.
            if (lossReported) return
            lossReported = true
            log(reason)
            lostCallback()
        }

        override fun bindSocket(socket: Socket) {
            synchronized(lock) {
                val active = selected
                if (closed || lossReported || active == null) {
                    throw SocketException("specified Wi-Fi lease is no longer available")
                }
                // Routes the socket's traffic over the selected Wi-Fi network regardless of the
                // default network.
                active.bindSocket(socket)
            }
        }

        override fun close() {
            synchronized(lock) {
                // Idempotent: cancellation, onUnavailable and callers may each call close.
                if (closed) return
                closed = true
                performance.close()
                if (requested) {
                    log("request_released")
                    // Unregistration errors are swallowed so that closing always completes.
                    runCatching { unregisterNetwork(this) }
                }
            }
        }

        private fun log(reason: String) {
            Log.i("Mr20WifiNetwork", "network_callback=$reason")
        }
    }
}
