package com.bravavio.aiows.android.common.utils

/**
 * 文本内查找的纯匹配引擎:与任何 UI 框架解耦,bodies 由调用侧给出。
 *
 * 大小写不敏感(用 [CharSequence.indexOf] 的 ignoreCase 模式);
 * 重叠命中按"下一次从命中尾开始找"前进,避免 "aaa" 中搜 "aa" 报两处。
 */
object TextFindIndex {

    /**
     * @param bodies 各列表项的文本;索引即列表项 index。
     * @param rawQuery 原始查询,自动 trim;空串返回空列表。
     */
    fun search(bodies: List<CharSequence>, rawQuery: String): List<TextFindHit> {
        // Surrounding spaces are dropped, so "  ab " searches for "ab"; an all-space query yields
        // no hits.
        val q = rawQuery.trim()
        if (q.isEmpty()) return emptyList()
        val hits = ArrayList<TextFindHit>()
        for ((index, body) in bodies.withIndex()) {
            var from = 0
            // Stops once fewer than q.length characters remain, e.g. body length 5 and query
            // length 2 stops after from = 3.
            while (from <= body.length - q.length) {
                val at = body.indexOf(q, from, ignoreCase = true)
                if (at < 0) break
                hits.add(TextFindHit(index, at, at + q.length))
                // Restarting at the end of the hit keeps hits from overlapping: "aaaa" searching
                // "aa" gives 0..2 and 2..4.
                from = at + q.length
            }
        }
        return hits
    }
}
