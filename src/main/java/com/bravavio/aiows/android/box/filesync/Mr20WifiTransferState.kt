/*
 * A sealed hierarchy of states for a Wi-Fi recording transfer, so a `when` over it must handle
 * every case. States that carry a transfer identity share one parent interface, and the later ones
 * also carry an authoritative length.
 */
package com.bravavio.aiows.android.box.filesync

sealed interface Mr20WifiTransferState {
    data object Idle : Mr20WifiTransferState
    /**
     * Code can read the identity from any of these states without matching each subclass.
     * SessionPolluted, Completed, Failed, Cancelled and Idle carry no identity.
     */
    sealed interface Identified : Mr20WifiTransferState { val identity: Mr20TransferIdentity }
    data class AwaitingNetworkApproval(override val identity: Mr20TransferIdentity) : Identified
    data class OpeningDeviceWifi(override val identity: Mr20TransferIdentity) : Identified
    data class AwaitingDeviceConnected(override val identity: Mr20TransferIdentity) : Identified
    data class ConnectingSocket(override val identity: Mr20TransferIdentity) : Identified
    data class AwaitingLength(override val identity: Mr20TransferIdentity) : Identified
    /**
     * offSeen defaults to false, so this state can be built from the length and byte count alone.
     */
    data class Receiving(override val identity: Mr20TransferIdentity, val authoritativeLength: Long, val receivedBytes: Long, val offSeen: Boolean = false) : Identified
    /**
     * markerSeen and offSeen are kept as two separate flags.
     */
    data class AwaitingCompletion(override val identity: Mr20TransferIdentity, val authoritativeLength: Long, val markerSeen: Boolean, val offSeen: Boolean) : Identified
    data class Committing(override val identity: Mr20TransferIdentity, val authoritativeLength: Long) : Identified
    data class ClosingWifi(override val identity: Mr20TransferIdentity, val event: ImportedRecordingEvent) : Identified
    data class SessionPolluted(val reason: String) : Mr20WifiTransferState
    data class Completed(val event: ImportedRecordingEvent) : Mr20WifiTransferState
    data class Failed(val reason: String) : Mr20WifiTransferState
    data object Cancelled : Mr20WifiTransferState
}
