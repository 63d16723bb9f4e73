/*
 * Finds the visible TextView under a host view that shows a note's matched text, then colors the
 * search query inside it. bind tries the raw source and projected strings first, then their
 * Markdown-rendered forms. It searches in the mode that target.original asks for, then in the
 * opposite mode. When the original is wanted but only the projected text is on screen, it swaps
 * that span for the source before highlighting. The chosen view is tagged so findMatch can return
 * it later.
 */
package com.bravavio.aiows.android.trans.view.detail

import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.utils.SearchHighlighter
import com.bravavio.aiows.android.home.search.NoteSearchTarget

object NoteSearchInlineBinding {

    /**
     * 先在 Markdown 投影中定位，再转写成原文范围高亮。
     */
    fun bind(
        host: View,
        target: NoteSearchTarget,
        source: String,
        projected: String
    ): TextView? {
        // Views are collected depth-first, parent before children, so the first visible hit in
        // layout order wins.
        val texts = texts(host).filter { it.isVisible }.toList()
        val markwon = MeetingMarkdownRenderer.create(host.context)
        // Order matters here: the plain strings are tried before the Markdown-rendered ones.
        val rendered = listOf(
            Rendered(source, projected),
            Rendered(markwon.toMarkdown(source), markwon.toMarkdown(projected).toString())
        )
        // If the requested field is not found, the opposite field is tried. A null result means no
        // visible text holds either one.
        val match = bindLocate(rendered, texts, target.original)
            ?: bindLocate(rendered, texts, !target.original)
            ?: return null
        val (view, shown) = match

        if (target.original && !view.text.toString().contains(shown.source.toString()) && shown.projected.isNotBlank()) {
            // Only the first occurrence of the projected text is replaced with the source.
            val start = view.text.toString().indexOf(shown.projected)
            if (start < 0) return null
            view.text = SpannableStringBuilder(view.text)
                .replace(start, start + shown.projected.length, shown.source)
            // The copy value is refreshed only if the view already carries one, so it matches the
            // rewritten text.
            if (view.getTag(R.id.translation_copy_value) != null) {
                view.setTag(R.id.translation_copy_value, view.text.toString())
            }
        }

        // The trimmed query is checked case-insensitively. If it is absent, null is returned and
        // no match tag is set.
        if (!view.text.toString().contains(target.query.trim(), ignoreCase = true)) return null
        view.text = SearchHighlighter.colorize(
            text = view.text,
            query = target.query,
            color = ContextCompat.getColor(host.context, R.color.fig_search_highlight)
        )
        view.setTag(R.id.note_search_match, true)
        return view
    }

    private fun bindLocate(
        candidates: List<Rendered>,
        texts: List<TextView>,
        original: Boolean
    ): Pair<TextView, Rendered>? {
        for (candidate in candidates) {
            val literal = if (original) candidate.source.toString() else candidate.projected
            // Blank literals are skipped, because contains of an empty string would match any
            // view.
            if (literal.isBlank()) continue
            val view = texts.firstOrNull { it.text.toString().contains(literal) }
            if (view != null) return view to candidate
        }
        return null
    }

    /** 通过标签拿到已高亮的命中 TextView。 */
    fun findMatch(host: View): TextView? = texts(host).firstOrNull {
        it.getTag(R.id.note_search_match) == true
    }

    /**
     * Recursively yields the view itself and then every descendant TextView, evaluated lazily.
     */
    private fun texts(view: View): Sequence<TextView> = sequence {
        if (view is TextView) yield(view)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) yieldAll(texts(view.getChildAt(i)))
        }
    }

    private data class Rendered(val source: CharSequence, val projected: String)
}
