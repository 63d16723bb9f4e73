/*
 * Opens a recording chosen from the home screen. If a completed card is found, it opens that
 * card's detail screen; otherwise it opens plain audio playback. The card lookup is handed to
 * OpenFromHomeCompleted and given two seconds.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.content.Intent

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.trans.view.AudioPlayV3Activity
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity

import kotlinx.coroutines.withTimeoutOrNull

internal class OpenFromHomeAction(
    private val gate: AccountEpochGate,
    private val owner: AccountEpochToken,
    private val isVisible: () -> Boolean,
    private val lifecycleOwner: LifecycleOwner,
    private val context: Context,
    private val source: CardFileInfoEntity,
    private val displayedCard: CardVo?,
) {
    suspend fun execute() {
        // A timeout and a null result both leave fallbackCard null, so a slow lookup ends in audio
        // playback instead of holding up navigation.
        val fallbackCard = withTimeoutOrNull(2000L) {
            OpenFromHomeCompleted(
                context = context,
                source = source,
                displayedCard = displayedCard,
                owner = owner,
            )()
        }
        // These checks run after the wait because the token, visibility and lifecycle may have
        // changed during it. If any one fails, no activity is started.
        if (gate.isTokenValid(owner) &&
            isVisible() &&
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            // Without a completed card, fall back to plain audio playback.
            val intent: Intent = if (fallbackCard == null) {
                AudioPlayV3Activity.newInstance(context, source)
            } else {
                // If the detail screen's factory returns null, for example when it cannot build an
                // intent from this card, playback of the source row is used instead.
                RecordingDetailV3Activity.newInstance(context, null, fallbackCard, fallbackCard.card_id)
                    ?: AudioPlayV3Activity.newInstance(context, source)
            }
            context.startActivity(intent)
        }
    }
}
