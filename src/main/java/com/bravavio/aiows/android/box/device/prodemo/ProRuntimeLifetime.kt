/*
 * Tracks attached host ids and which of them are visible, to decide when the runtime may be
 * released.
 */
package com.bravavio.aiows.android.box.device.prodemo

class ProRuntimeLifetime {
    private val hosts = linkedSetOf<String>()
    private val visible = linkedSetOf<String>()

    val hasHosts: Boolean get() = hosts.isNotEmpty()

    val isVisible: Boolean get() = visible.isNotEmpty()

    fun attach(id: String) {
        hosts += id
    }

    fun show(id: String) {
        // Only an attached id may be shown.
        check(id in hosts)
        visible += id
    }

    fun hide(id: String) {
        visible -= id
    }

    fun hideAll() {
        visible.clear()
    }

    fun detach(id: String) {
        visible -= id
        hosts -= id
    }

    /**
     * With control pending, release needs more than 15 * 60 * 1000 = 900000 ms in the background.
     * At exactly 900000 it is still held.
     */
    fun mayRelease(controlPending: Boolean, backgroundMs: Long): Boolean = !hasHosts &&
        !isVisible && (!controlPending || backgroundMs > 15 * 60 * 1000L)
}
