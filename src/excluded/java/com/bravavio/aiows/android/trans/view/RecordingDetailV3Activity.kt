package com.bravavio.aiows.android.trans.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.databinding.ActivityFigRecordingDetailBinding
import com.bravavio.aiows.android.trans.CardDetailCache
import kotlinx.coroutines.launch

/**
 * The recording-detail screen: one meeting card with its title, summary, action items, analyses
 * and transcript. It opens from a card id, with the card the caller already holds shown at once
 * while the stored or fetched copy loads.
 */
class RecordingDetailV3Activity : BaseActivity() {

    internal lateinit var mBinding: ActivityFigRecordingDetailBinding

    internal var mCardId: String = ""
    internal var mCard: CardVo? = null
    internal var mTaskId: String = ""

    /** True while the page has changes the list behind it has not seen yet. */
    internal var dirty = false

    internal fun setDirty(value: Boolean) {
        dirty = value
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = ActivityFigRecordingDetailBinding.inflate(layoutInflater)
        setContentView(mBinding.root)
        mCard = intent.getSerializableExtra(EXTRA_CARD) as? CardVo
        mCardId = intent.getStringExtra(EXTRA_CARD_ID).orEmpty().ifBlank { mCard?.card_id.orEmpty() }
        mTaskId = intent.getStringExtra(EXTRA_TASK_ID).orEmpty()
        mBinding.recordingBackBtn.setOnClickListener { finish() }
        mBinding.recordingLoadRetry.setOnClickListener { load() }
        renderCard()
        load()
    }

    private fun load() {
        val cardId = mCardId.takeIf { it.isNotBlank() } ?: return
        lifecycleScope.launch {
            val card = runCatching { CardDetailCache.loadOrFetch(this@RecordingDetailV3Activity, cardId) }
                .getOrNull()
            if (isFinishing || isDestroyed || cardId != mCardId) return@launch
            if (card != null) mCard = card
            mBinding.recordingLoadError.visibility = if (card == null && mCard == null) View.VISIBLE else View.GONE
            renderCard()
        }
    }

    internal fun renderCard() {
        val card = mCard
        mBinding.figRecordingTitle.text = card?.title.orEmpty()
        val summary = card?.payload?.info?.summary?.takeIf { it.isNotBlank() }
        mBinding.figSummaryBody.text = summary.orEmpty()
        mBinding.figSummaryBody.visibility = if (summary != null) View.VISIBLE else View.GONE
        mBinding.figSummaryEmpty.visibility = if (summary == null && card != null) View.VISIBLE else View.GONE
    }

    override fun finish() {
        if (dirty) setResult(RESULT_OK, Intent().putExtra(EXTRA_CARD_ID, mCardId))
        super.finish()
    }

    companion object {
        private const val EXTRA_CARD = "extra_card"
        private const val EXTRA_CARD_ID = "extra_card_id"
        private const val EXTRA_USER_ID = "extra_user_id"
        private const val EXTRA_TASK_ID = "extra_task_id"
        private const val EXTRA_FROM = "extra_from"
        private const val EXTRA_ENTRY_SOURCE = "extra_entry_source"
        private const val EXTRA_OPEN_TRANSCRIPT = "extra_open_transcript"
        private const val EXTRA_LOCAL_ONLY = "extra_local_only"
        private const val EXTRA_BACKGROUND_COMPLETION = "extra_background_completion"
        private const val EXTRA_HANDOFF_OWNER = "extra_handoff_owner"
        private const val EXTRA_HANDOFF_GENERATION = "extra_handoff_generation"

        /**
         * The detail screen for a card, or null when neither [cardId] nor [sourceCard] names one.
         * [from] is 1 to open a stored card and 0 to stop a realtime meeting first.
         */
        fun newInstance(
            context: Context,
            userId: String? = null,
            sourceCard: CardVo? = null,
            cardId: String? = null,
            from: Int = 1,
            entrySource: String? = null,
            openTranscript: Boolean = false,
            localOnly: Boolean = false,
            fromBackgroundCompletion: Boolean = false,
        ): Intent? {
            val id = cardId?.takeIf { it.isNotBlank() } ?: sourceCard?.card_id?.takeIf { it.isNotBlank() }
                ?: return null
            return Intent(context, RecordingDetailV3Activity::class.java)
                .putExtra(EXTRA_CARD_ID, id)
                .putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_FROM, from)
                .putExtra(EXTRA_ENTRY_SOURCE, entrySource)
                .putExtra(EXTRA_OPEN_TRANSCRIPT, openTranscript)
                .putExtra(EXTRA_LOCAL_ONLY, localOnly)
                .putExtra(EXTRA_BACKGROUND_COMPLETION, fromBackgroundCompletion)
                .apply { sourceCard?.takeIf { it.card_id == id }?.let { putExtra(EXTRA_CARD, it) } }
        }

        /**
         * The detail screen for a recording that started from the player; null unless the card
         * belongs to [owner]'s account.
         */
        fun newInstanceForStartedRecording(context: Context, card: CardVo, owner: AccountEpochToken): Intent? {
            val cardOwner = card.user_id.takeIf { it.isNotBlank() }?.let(AccountEpochGates::fingerprintFor)
            if (cardOwner != owner.ownerFingerprint) return null
            return newInstance(context, card.user_id, card, card.card_id, openTranscript = true)
                ?.putExtra(EXTRA_HANDOFF_OWNER, owner.ownerFingerprint)
                ?.putExtra(EXTRA_HANDOFF_GENERATION, owner.generation)
        }
    }
}
