/*
 * Opens a loaded card at most once, and only when it still matches the selected player source.
 */
package com.bravavio.aiows.android.trans

import com.bravavio.aiows.android.common.network.bean.CardVo
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

internal class PlayerMeetingHandoff(
    private val source: suspend () -> PlayerMeetingSource?,
    private val current: () -> Boolean,
    private val load: suspend (PlayerMeetingSource) -> Pair<CardVo, String?>?,
    private val open: (CardVo) -> Unit,
) {
    /**
     * Once this is set, every later check returns at once.
     */
    private var opened = false

    suspend fun check() {
        if (opened || !current()) return
        val selected = source() ?: return
        if (!current()) return
        val loaded = load(selected) ?: return
        val (card, fingerprint) = loaded
        coroutineContext.ensureActive()
        // Checks again after the load, so that a cancelled check, a changed selection or a lost
        // current state opens nothing.
        if (opened || !current() || source() != selected || !current()) return
        if (!PlayerMeetingHandoffPolicy.matches(selected, card, fingerprint)) return
        opened = true
        open(card)
    }
}
