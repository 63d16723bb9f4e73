package com.bravavio.aiows.android.home.data

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.home.bean.HomeCardTask
import java.util.concurrent.ConcurrentHashMap

/**
 * The bundled sample cards the server mixes into the first list pages (payload.info.is_sample).
 * Samples are kept apart from real cards (they never reach the card cache), and a sample the user
 * deleted stays hidden through the deleted mask until the account changes.
 */
object SampleCards {
    // Card ids of the bundled sample meetings: language, then scenario.
    private val canonicalId = Regex("""hera_sample_(zh|en|ja|de|fr|ko|es)_(weekly-sync|welcome)""")

    private val deleted = ConcurrentHashMap.newKeySet<String>()

    /** One page split into real cards and sample cards, each in page order. */
    data class Split(val real: List<CardVo>, val samples: List<CardVo>)

    fun isSample(card: CardVo?): Boolean = card?.payload?.info?.isSample == true

    fun isSample(task: HomeCardTask.Card): Boolean = isSample(task.cardVo)

    fun isCanonicalSampleId(id: String): Boolean = canonicalId.matches(id)

    fun split(cards: List<CardVo>?): Split {
        val (samples, real) = cards.orEmpty().partition { isSample(it) }
        return Split(real, samples)
    }

    fun markDeleted(cardId: String) {
        deleted += cardId
    }

    fun clearDeletedMask() {
        deleted.clear()
    }

    /** The samples not deleted by the user. */
    fun visible(cards: List<CardVo>): List<CardVo> = cards.filter { it.card_id !in deleted }

    /**
     * Merges the samples of one server page into the known ones: a sample seen again takes the new
     * copy, new samples are appended.
     */
    fun applyServerPage(current: List<CardVo>, hasMore: Boolean, samples: List<CardVo>): List<CardVo> {
        if (samples.isEmpty()) return current
        val byId = LinkedHashMap<String, CardVo>()
        current.forEach { byId[it.card_id] = it }
        samples.forEach { byId[it.card_id] = it }
        return byId.values.toList()
    }
}
