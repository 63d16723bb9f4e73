package com.bravavio.aiows.android.common.palette

import android.content.Context
import android.content.SharedPreferences

/**
 * 目的：用 SharedPreferences 持久化联系人 `contactId → index` 颜色映射，跨 Activity 与进程重启可用。
 * Purpose: Persist contact `contactId → index` colors in SharedPreferences so they survive across Activities and process restarts.
 */
object ContactColorStore {

    private const val PREF_NAME = "contact_colors"
    /**
     * The counter key shares the file with contact ids, so a contact id equal to this string would
     * overwrite the counter.
     */
    private const val KEY_COUNTER = "__assigned_counter__"

    @Volatile
    private var spRef: SharedPreferences? = null

    private fun prefs(context: Context): SharedPreferences =
        spRef ?: synchronized(this) {
            spRef ?: context.applicationContext
                // 功能：打开联系人颜色 SharedPreferences 文件并缓存到 `spRef`。
                // Function: Open the contact-color SharedPreferences file and cache it in `spRef`.
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .also { spRef = it }
        }

    /** 功能：查询联系人已保存的颜色下标；不存在或 id 为空时返回 -1。 Function: Look up a contact's stored color index; returns -1 when absent or when the id is blank. */
    fun lookup(context: Context, contactId: String): Int {
        if (contactId.isBlank()) return -1
        // Stored indexes are never negative, so -1 can only mean absent.
        return prefs(context).getInt(contactId, -1)
    }

    /** 功能：写入联系人颜色映射；空 id 忽略。 Function: Write a contact color mapping; blank ids are ignored. */
    fun set(context: Context, contactId: String, colorIndex: Int) {
        if (contactId.isBlank()) return
        prefs(context).edit().putInt(contactId, colorIndex).apply()
    }

    /**
     * 确定性的联系人颜色分配：已持久化的沿用；新增的按传入顺序从已保存的计数器开始分配，
     * 并与前后各 4 个联系人的颜色错开，然后持久化新映射和计数器。
     *
     * 入口 `contactIdsInOrder`：联系人 id 按列表序；返回 `contactId → index`，index ∈ [0, PersonColorPalette.SIZE)。
     */
    fun ensureAll(context: Context, contactIdsInOrder: List<String>): Map<String, Int> {
        val sp = prefs(context)
        val persisted = HashMap<String, Int>(contactIdsInOrder.size)
        for (id in contactIdsInOrder) {
            // Blank ids never receive a color and never advance the counter.
            if (id.isBlank()) continue
            val idx = sp.getInt(id, -1)
            if (idx >= 0) persisted[id] = idx
        }
        val startCounter = sp.getInt(KEY_COUNTER, 0)
        val (allocated, newCounter) = allocateColors(
            contactIdsInOrder = contactIdsInOrder,
            existing = persisted,
            initialCounter = startCounter,
        )
        // The counter grows once per newly allocated id, so an unchanged counter means nothing new
        // needs writing.
        if (newCounter != startCounter) {
            val e = sp.edit()
            allocated.forEach { (id, idx) ->
                if (!persisted.containsKey(id)) e.putInt(id, idx)
            }
            // apply() writes asynchronously; the returned map is already complete, so callers need
            // not wait.
            e.putInt(KEY_COUNTER, newCounter); e.apply()
        }
        return allocated
    }

    internal fun allocateColors(
        contactIdsInOrder: List<String>,
        existing: Map<String, Int>,
        initialCounter: Int,
    ): Pair<Map<String, Int>, Int> {
        // When an id appears twice, the second occurrence is already in allocated and is skipped
        // below.
        val allocated = HashMap<String, Int>(contactIdsInOrder.size).apply {
            contactIdsInOrder.forEach { id ->
                existing[id]?.let { if (id.isNotBlank()) put(id, it) }
            }
        }
        // The counter only picks the starting slot and does not wrap. For example, 20 with SIZE 15
        // starts at slot 5.
        var counter = initialCounter
        contactIdsInOrder.forEachIndexed { i, id ->
            if (id.isBlank() || allocated.containsKey(id)) return@forEachIndexed
            // 收集前后各 4 个已分配联系人的颜色，新颜色要避开它们。
            val recentPeers = buildSet {
                // Neighbors after i matter only when they were already persisted, because
                // allocation moves forward in list order.
                for (j in (i - 4) until i) {
                    contactIdsInOrder.getOrNull(j)?.takeIf { it.isNotBlank() }?.let { allocated[it]?.let(::add) }
                }
                for (j in (i + 1)..(i + 4)) {
                    contactIdsInOrder.getOrNull(j)?.takeIf { it.isNotBlank() }?.let { allocated[it]?.let(::add) }
                }
            }
            // Up to 8 neighbors are avoided out of 15 slots, so a free slot normally exists; the
            // fallback returns the preferred slot.
            val candidate = PersonColorPalette.allocateAvoidingLocal(counter, recentPeers)
            allocated[id] = candidate
            counter += 1
        }
        return allocated to counter
    }
}
