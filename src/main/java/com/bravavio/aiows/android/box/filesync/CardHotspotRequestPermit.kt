/*
 * Gates hotspot requests behind a replaceable token. submit runs a request under the lock only
 * while its captured token is still current and admission still holds.
 */
package com.bravavio.aiows.android.box.filesync

internal class CardHotspotRequestPermit {
    private val lock = Any()
    private var current: Any? = null

    /**
     * Each call creates a fresh object, so tokens captured earlier stop matching.
     */
    fun open() = synchronized(lock) { current = Any() }

    fun retire() = synchronized(lock) { current = null }

    fun capture(admitted: () -> Boolean): Any? = synchronized(lock) {
        current.takeIf { admitted() }
    }

    fun submit(permit: Any, admitted: () -> Boolean, request: () -> Unit) {
        synchronized(lock) {
            if (current === permit && admitted()) request()
        }
    }
}
