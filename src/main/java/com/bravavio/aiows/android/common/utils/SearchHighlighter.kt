package com.bravavio.aiows.android.common.utils

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import kotlin.ranges.IntRange

/** 在长文本里高亮搜索命中段: 当前命中与其它命中分别用不同底色. */
object SearchHighlighter {

    /**
     * 把 [hits] 内的所有命中区间用背景色 span 染色, 当前命中 [currentHit] 用 [currentColor],
     * 其它命中用 [otherColor]. 可选 [hitTextColor] 同时叠文字色.
     *
     * @return 染色后的 CharSequence; [hits] 为 null 或空时返回原文.
     */
    fun apply(
        text: CharSequence,
        hits: List<IntRange>?,
        currentHit: IntRange?,
        currentColor: Int,
        otherColor: Int,
        hitTextColor: Int? = null,
    ): CharSequence {
        if (hits.isNullOrEmpty()) return text
        val sp = SpannableStringBuilder(text)
        for (r in hits) {
            // The ranges are inclusive. For example, 2..4 maps to span [2, 5). Both ends are
            // clamped to the text so that stale hits cannot throw.
            val s = r.first.coerceIn(0, sp.length)
            val e = (r.last + 1).coerceIn(s, sp.length)
            if (s >= e) continue
            // Equality is by value, so currentHit must hold the same bounds as an entry in hits.
            val bg = if (r == currentHit) currentColor else otherColor
            sp.setSpan(BackgroundColorSpan(bg), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (hitTextColor != null) {
                sp.setSpan(ForegroundColorSpan(hitTextColor), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return sp
    }

    /**
     * 在 [text] 中命中 [query] 的段落上叠加前景色 span (忽略大小写). 与 [apply] (背景色) 互补 ——
     * 这里只染前景.
     *
     * <p>text 为 null 时返回空串; 空 query / 空 text 直接返回原 [text] (避免无意义的
     * SpannableStringBuilder 分配).
     * @param query 用户输入; null / blank → no-op
     * @param color 命中字面的前景色
     */
    fun colorize(text: CharSequence?, query: String?, color: Int): CharSequence {
        if (text == null) return ""
        val q = query?.trim().orEmpty()
        // An untrimmed query is trimmed first, so "  ab " searches for "ab".
        if (q.isEmpty() || text.isEmpty()) return text
        val raw = text.toString()
        var sp: SpannableStringBuilder? = null
        var from = 0
        // When the remaining text is shorter than the query, no match is possible and the loop
        // stops.
        while (from <= raw.length - q.length) {
            val idx = raw.indexOf(q, from, ignoreCase = true)
            if (idx < 0) break
            (sp ?: SpannableStringBuilder(text).also { sp = it }).setSpan(
                ForegroundColorSpan(color),
                idx,
                idx + q.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            // Searching continues after the match, so overlapping hits are not coloured. For "aaa"
            // with query "aa", only [0, 2) is coloured.
            from = idx + q.length
        }
        return sp ?: text
    }
}
