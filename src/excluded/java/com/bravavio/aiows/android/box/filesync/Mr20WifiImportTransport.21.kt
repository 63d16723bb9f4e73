/*
 * Declares a Wi-Fi import transport built from an intent aligner, a discovery component, a network
 * controller and a socket factory, plus a private family of events that are each tagged with a
 * transfer identity.
 */
package com.bravavio.aiows.android.box.filesync

/**
 * The idle timeout falls back to a default constant, and the default factory builds a new
 * Mr20KtorSocket each time it is invoked.
 */
internal class Mr20WifiImportTransport(
    private val intentAligner: Mr20ImportIntentAligner,
    private val discovery: Mr20ImportDiscovery,
    private val networkController: Mr20WifiNetworkController,
    private val socketIdleTimeoutMillis: Long = DEFAULT_SOCKET_IDLE_TIMEOUT_MILLIS,
    private val socketFactory: () -> Mr20Socket = { Mr20KtorSocket() },
) : Mr20ControllableImportTransport {

    // Events raised during a transfer, each tagged with the transfer it belongs to.
    private sealed interface WireEvent {
        /**
         * Every variant must supply this identity, so any event can be tied to its transfer
         * without first checking its subtype.
         */
        val identity: Mr20TransferIdentity

        data class WriteCompleted(
            override val identity: Mr20TransferIdentity,
            val success: Boolean,
        ) : WireEvent

        /**
         * Data-class equality compares ByteArray by reference, so two bodies with equal bytes are
         * not equal.
         */
        data class SocketBody(
            override val identity: Mr20TransferIdentity,
            val payload: ByteArray,
        ) : WireEvent

        /**
         * Leaving out reusable reports the socket as reusable.
         */
        data class SocketQuiet(
            override val identity: Mr20TransferIdentity,
            val reusable: Boolean = true,
        ) : WireEvent

        data class SocketFailed(
            override val identity: Mr20TransferIdentity,
            val reason: String,
        ) : WireEvent

        data class NetworkLost(
            override val identity: Mr20TransferIdentity,
            val generation: Long,
        ) : WireEvent

        /**
         * Pause and Marker carry only the identity, so two instances with equal identities compare
         * equal.
         */
        data class Pause(
            override val identity: Mr20TransferIdentity,
        ) : WireEvent

        data class Marker(
            override val identity: Mr20TransferIdentity,
        ) : WireEvent
    }

}
