/*
 * Suspends until the session's event channel delivers its next wire event.
 */
package com.bravavio.aiows.android.box.filesync

internal suspend fun receiveWireEvent(
    session: Mr20WifiImportTransport.ActiveSession,
): Mr20WifiImportTransport.WireEvent = session.events.receive()
