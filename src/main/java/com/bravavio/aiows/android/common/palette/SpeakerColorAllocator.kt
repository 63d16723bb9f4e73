package com.bravavio.aiows.android.common.palette

/**
 * 发言人颜色 / 序号分配器：每个发言人 id 分配一个调色板下标（避开最近 4 次分配的下标）或一个 1 起始稳定序号，并缓存映射。
 * Function: assign each speaker id a palette index (avoiding the last 4 assigned indices) or a one-based stable number, caching the mapping.
 */
class SpeakerColorAllocator {
    /**
     * The class is not synchronized, so each instance must be used from one thread.
     */
    private val colorCache = LinkedHashMap<String, Int>()
    private val indexCache = LinkedHashMap<String, Int>()
    private val colorOrder = ArrayList<Int>()

    /** 入口：发言人 id（null 视为空串）；返回：调色板颜色，并缓存同一个 id 的稳定结果。 Function: assigns a per-id color and caches it for stability. */
    fun colorFor(speakerId: String?): Int {
        val key = speakerId.orEmpty()
        val cached = colorCache[key]
        if (cached != null) return PersonColorPalette.colorAt(cached)
        // The cache size serves as the counter, so the nth new id starts at slot n mod SIZE.
        val counter = colorCache.size
        // colorOrder keeps every allocation in order; only the last 4 are avoided, which lets
        // colors repeat after that.
        val recent = colorOrder.takeLast(4).toSet()
        val idx = PersonColorPalette.allocateAvoidingLocal(counter, recent)
        colorCache[key] = idx
        colorOrder.add(idx)
        return PersonColorPalette.colorAt(idx)
    }

    /** 入口：发言人 id（null 视为空串）；返回：1 起始稳定序号。 Function: assigns a one-based stable number per id. */
    fun indexFor(speakerId: String?): Int {
        val key = speakerId.orEmpty()
        // Numbers are 1, 2, 3 in first-seen order; null and "" share one number.
        return indexCache[key] ?: (indexCache.size + 1).also { indexCache[key] = it }
    }

    /**
     * Clearing all caches restarts colors at slot 0 and numbers at 1.
     */
    fun reset() {
        colorCache.clear()
        colorOrder.clear()
        indexCache.clear()
    }
}
