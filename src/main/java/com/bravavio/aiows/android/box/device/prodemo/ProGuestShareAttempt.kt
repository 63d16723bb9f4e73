/*
 * Hands out one request id per meeting and audio pair and reuses it on repeat calls. The id is
 * reset by clear, which confirmed or observe call once the confirmed grant is inactive.
 */
package com.bravavio.aiows.android.box.device.prodemo

import java.util.UUID

internal class ProGuestShareAttempt(
    private val newId: () -> String = { UUID.randomUUID().toString() }
) {
    private var key: Pair<String, Boolean>? = null
    private var id: String? = null
    private var confirmedGrantId: String? = null
    fun requestId(meetingId: String, allowAudio: Boolean): String {
        val nextKey = meetingId to allowAudio
        if (key != nextKey || id == null) {
            key = nextKey
            id = newId()
        }
        return requireNotNull(id)
    }
    fun confirmed(grant: ProGuestShare) {
        confirmedGrantId = grant.id
        if (!grant.active) clear()
    }
    fun observe(grants: List<ProGuestShare>) {
        // Clears only when the list holds the confirmed grant's id marked inactive; any other list
        // leaves the state as it is.
        if (grants.none { it.id == confirmedGrantId && !it.active }) return
        clear()
    }
    fun clear() {
        key = null
        id = null
        confirmedGrantId = null
    }
}
