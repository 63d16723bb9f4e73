/*
 * Repeatedly runs a PlayerMeetingHandoff check while the activity is resumed. The constructor
 * wraps the given source, load and open functions, together with the current() gate, into that
 * handoff. start() launches a coroutine that checks once on entering RESUMED and then every two
 * seconds until current() turns false. repeatOnLifecycle cancels the loop when the activity drops
 * below RESUMED and runs it again on the next resume.
 */
package com.bravavio.aiows.android.trans.view

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.trans.PlayerMeetingHandoff
import com.bravavio.aiows.android.trans.PlayerMeetingSource
import com.bravavio.aiows.android.trans.RecordingAudioSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx3.await
import java.util.concurrent.CancellationException

internal class PlayerMeetingHandoffObserver(
    private val activity: FragmentActivity,
    private val owner: AccountEpochToken,
    source: suspend () -> PlayerMeetingSource?,
    private val stillCurrent: () -> Boolean = { true },
    load: suspend (PlayerMeetingSource) -> Pair<CardVo, String?>? = { source ->
        ApiClient.apiService.getCard(source.cardId, owner).await()
            .let { response -> response.data.takeIf { response.success } }
            ?.let { card -> Pair(card, card.user_id.takeIf { it.isNotBlank() }?.let(AccountEpochGates::fingerprintFor)) }
    },
    open: (CardVo) -> Unit = { card ->
        RecordingDetailV3Activity.newInstanceForStartedRecording(activity, card, owner)?.also {
            // Runs only when newInstanceForStartedRecording returned an intent.
            activity.startActivity(it)
            activity.finish()
        }
    }
) {
    // Requires a live activity at RESUMED whose audio source still matches owner, and
    // stillCurrent() must also agree.
    private fun current(): Boolean = !activity.isFinishing &&
        !activity.isDestroyed &&
        activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
        RecordingAudioSource.isCurrent(activity, owner) &&
        stillCurrent()

    private val handoff = PlayerMeetingHandoff(
        source = source,
        current = ::current,
        load = load,
        open = open
    )

    fun start() {
        activity.lifecycleScope.launch {
            activity.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                if (current()) {
                    // Cancellation is rethrown so that leaving RESUMED stops the block. Other
                    // failures are ignored, and the next poll retries.
                    try { handoff.check() } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) { }
                    while (true) {
                        delay(POLL_INTERVAL_MS)
                        if (current()) {
                            try { handoff.check() } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) { }
                        } else {
                            // Once current() is false, polling ends until the lifecycle re-enters
                            // RESUMED.
                            break
                        }
                    }
                }
            }
        }
    }

    private companion object {
        const val POLL_INTERVAL_MS = 2_000L
    }
}
