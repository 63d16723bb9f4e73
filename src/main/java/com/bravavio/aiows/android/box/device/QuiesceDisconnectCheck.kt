/*
 * A suspendable predicate that is true only when the connection state is DISCONNECTED.
 */
package com.bravavio.aiows.android.box.device

internal class QuiesceDisconnectCheck : suspend (ConnectionState) -> Boolean {
    override suspend operator fun invoke(state: ConnectionState) =
        state == ConnectionState.DISCONNECTED
}
