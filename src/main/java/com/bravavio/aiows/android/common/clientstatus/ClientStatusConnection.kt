/*
 * Connection state for a status report, with an optional integer device id.
 */
package com.bravavio.aiows.android.common.clientstatus

data class ClientStatusConnection(val state: String, val deviceId: Int?)
