package com.bravavio.aiows.android.home.view.sse

/**
 * Decides if an EventSource should be torn down and recreated.
 */
object SubscribeGuard {
    /**
     * Returns true only when a reconnect is actually needed.
     *
     * @param currentChannel   channel parameter of the live EventSource (null if none)
     * @param currentAfterSeq  afterSeq of the live EventSource (null if none)
     * @param eventSourceAlive whether the current EventSource is alive
     * @param newChannel       desired channel
     * @param newAfterSeq      desired afterSeq
     */
    fun shouldSubscribe(
        currentChannel: String?,
        currentAfterSeq: Long?,
        eventSourceAlive: Boolean,
        newChannel: String,
        newAfterSeq: Long?,
    ): Boolean {
        // A dead source always needs a new subscription, whatever its old parameters.
        if (!eventSourceAlive) return true
        // Any change in channel or afterSeq reconnects; null afterSeq equals only null, so null to
        // 5 reconnects.
        return !(currentChannel == newChannel && currentAfterSeq == newAfterSeq)
    }
}
