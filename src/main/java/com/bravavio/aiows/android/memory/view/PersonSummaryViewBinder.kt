/*
 * Maps a contact's summary state onto a progress bar, a summary TextView and an optional hint
 * TextView. apply derives the status, summary text, staleness and server update state from the
 * ContactBean, treating a null contact as EMPTY, and hands them to applyState. applyState can also
 * be called directly with precomputed values. Every branch sets the progress visibility, text and
 * colour, so a reused view keeps nothing from a previous state.
 */
package com.bravavio.aiows.android.memory.view

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.memory.network.bean.ContactBean
import com.bravavio.aiows.android.memory.network.bean.ContactSummaryHint
import com.bravavio.aiows.android.memory.network.bean.ContactSummaryStatus
import com.bravavio.aiows.android.memory.network.bean.computeContactSummaryHint
import com.bravavio.aiows.android.memory.network.bean.isSummaryStale
import com.bravavio.aiows.android.memory.network.bean.summaryStatus

/**
 * 人物详情「关于 TA」摘要区的状态渲染。
 *
 * 状态由 bean 字段推导（[summaryStatus] / [isSummaryStale]），这里只负责把状态映射到视图。
 */
object PersonSummaryViewBinder {
    fun apply(
        progress: ProgressBar,
        text: TextView,
        staleHint: TextView?,
        contact: ContactBean?,
    ) {
        // A null contact falls back to EMPTY; the following lines then give an empty summary, no
        // staleness and no update state.
        val status = contact?.summaryStatus() ?: ContactSummaryStatus.EMPTY
        val summary = contact?.summaryOrEmpty().orEmpty()
        // The explicit null check means isSummaryStale runs only on a real contact, and a null
        // contact counts as not stale.
        val stale = contact != null && contact.isSummaryStale()
        val updateState = contact?.relationshipDiagnosis?.summaryUpdateState
        applyState(progress, text, staleHint, status, summary, stale, updateState)
    }

    /**
     * 按状态渲染摘要区：READY 展示摘要正文；GENERATING 显示进度；其余状态显示对应提示文案。
     * [staleHint] 非空时另起一行，按 [computeContactSummaryHint]（[state]、[stale]、
     * [updateState]）的结果显示对应提示，结果为 NONE 时隐藏。
     */
    fun applyState(
        progress: ProgressBar,
        text: TextView,
        staleHint: TextView?,
        state: ContactSummaryStatus,
        summaryText: String,
        stale: Boolean,
        updateState: String? = null,
    ) {
        val ctx = text.context
        when (state) {
            // Only READY shows the supplied summaryText; every other state ignores it and shows a
            // fixed string.
            ContactSummaryStatus.READY -> {
                progress.visibility = View.GONE
                text.text = summaryText
                text.setTextColor(readyColor(ctx))
            }
            ContactSummaryStatus.TOO_QUIET -> {
                progress.visibility = View.GONE
                text.text = ctx.getString(R.string.fig_memory_contact_summary_too_quiet)
                text.setTextColor(mutedColor(ctx))
            }
            ContactSummaryStatus.GENERATING -> {
                // GENERATING is the only state that shows the progress bar.
                progress.visibility = View.VISIBLE
                text.text = ctx.getString(R.string.fig_memory_contact_summary_generating)
                text.setTextColor(mutedColor(ctx))
            }
            ContactSummaryStatus.AWAITING_MATERIAL,
            ContactSummaryStatus.STALE -> {
                progress.visibility = View.GONE
                // setText with a resource id resolves the string itself, which gives the same
                // result as the getString calls in the other branches.
                text.setText(
                    if (state == ContactSummaryStatus.AWAITING_MATERIAL) {
                        R.string.fig_memory_contact_summary_no_material
                    } else {
                        R.string.fig_memory_contact_summary_pending
                    },
                )
                text.setTextColor(mutedColor(ctx))
            }
            ContactSummaryStatus.EMPTY -> {
                progress.visibility = View.GONE
                text.text = ctx.getString(R.string.fig_memory_contact_summary_empty)
                text.setTextColor(mutedColor(ctx))
            }
        }

        // Without a hint view the main text is still rendered, and only the secondary line is
        // skipped.
        staleHint?.let { hint ->
            val hintKind = computeContactSummaryHint(state, stale, updateState)
            hint.visibility = if (hintKind != ContactSummaryHint.NONE) View.VISIBLE else View.GONE
            // The else branch covers NONE as well as any other hint kind, so even a hidden hint is
            // given the stale-hint text.
            hint.setText(
                when (hintKind) {
                    ContactSummaryHint.AWAITING_MATERIAL ->
                        R.string.fig_memory_contact_summary_no_update_material
                    // A STALE hint reuses the same pending string that the main text shows in the
                    // STALE state.
                    ContactSummaryHint.STALE ->
                        R.string.fig_memory_contact_summary_pending
                    else ->
                        R.string.fig_memory_contact_summary_stale_hint
                },
            )
        }
    }

    /**
     * READY text uses the title colour, and every other state uses the colour from mutedColor.
     */
    private fun readyColor(ctx: Context): Int =
        ContextCompat.getColor(ctx, com.bravavio.aiows.android.R.color.color_text_title2)

    private fun mutedColor(ctx: Context): Int =
        ContextCompat.getColor(ctx, com.bravavio.aiows.android.R.color.color_text1)
}
