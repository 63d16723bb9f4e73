package com.bravavio.aiows.android.box.device.prodemo

/**
 * One pending "listen when ready" request: the wire and audio route it was asked for. It is used
 * at most once, and only while the same wire is observed on the same route.
 */
internal class ProListenIntent {
    private var wire: String? = null
    private var route = 0L

    fun request(wire: String, route: Long) {
        this.wire = wire
        this.route = route
    }

    fun cancel() {
        wire = null
    }

    /** A request for another wire than the one now observed is dropped. */
    fun observeWire(observed: String?) {
        if (wire != null && wire != observed?.lowercase()) cancel()
    }

    /** Whether the pending request may start listening now; a request that may is used up. */
    fun consume(currentWire: String?, currentRoute: Long, canListen: Boolean, listening: Boolean): Boolean {
        val pending = wire ?: return false
        if (pending != currentWire?.lowercase() || route != currentRoute) {
            cancel()
            return false
        }
        if (!canListen || listening) return false
        cancel()
        return true
    }
}
