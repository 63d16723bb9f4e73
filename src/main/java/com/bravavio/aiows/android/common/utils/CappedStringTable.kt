package com.bravavio.aiows.android.common.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 持久化的小型 `String → String` 映射，写入容量有上限（超出时按插入顺序淘汰最旧的
 * 一条），并以 JSON 对象形式整表落盘。
 *
 * 持久化经注入的 [read]/[write] 回调完成，故本类对 `android.*` 零依赖。
 * [put]/[of] 标 `synchronized`。
 *
 * @param cap 表的最大条目数。
 * @param onCorrupt 仅当持久化内容损坏（非空但解析失败）时触发并回落为空表；
 *   空内容不触发。
 */
class CappedStringTable(
    private val read: () -> String,
    private val write: (String) -> Unit,
    private val cap: Int = DEFAULT_CAP,
    private val onCorrupt: (Throwable) -> Unit = {}
) {

    private val gson = Gson()

    /** 写入 [key] → [value]（[value] 为 null 时仅移除 [key]）。容量超限时按插入序淘汰最旧条目。 */
    @Synchronized
    fun put(key: String, value: String?) {
        if (key.isBlank()) return
        val table = load()
        // Removing first makes a re-put move the key to the newest position, so it is evicted
        // last. A null value only removes it.
        table.remove(key)
        if (value != null) {
            table[key] = value
        }
        // 淘汰最旧条目（LinkedHashMap 迭代序即插入序）。
        while (table.size > cap) {
            table.remove(table.keys.first())
        }
        // The whole table is rewritten on every put. The lock covers only this instance's
        // read-modify-write.
        write(gson.toJson(table))
    }

    /** 查询 [key] 对应的值，不存在时返回 null。 */
    @Synchronized
    fun of(key: String): String? {
        return load()[key]
    }

    private fun load(): LinkedHashMap<String, String> {
        val raw = read()
        // Blank content means no table yet, not corruption.
        if (raw.isBlank()) return LinkedHashMap()
        val loaded = runCatching {
            gson.fromJson<LinkedHashMap<String, String>>(
                raw, object : TypeToken<LinkedHashMap<String, String>>() {}.type
            )
        }
        loaded.exceptionOrNull()?.let(onCorrupt)
        // Gson returns null for JSON "null", so that input also falls back to an empty table,
        // without calling onCorrupt.
        return loaded.getOrNull() ?: LinkedHashMap()
    }

    private companion object {
        const val DEFAULT_CAP = 200
    }
}
