/*
 * Maps recording card ids to flow ids, stored as one JSON object in shared preferences so the
 * mapping outlives the process. Every read and write reloads the whole map from storage under one
 * lock, and there is no in-memory cache.
 */
package com.bravavio.aiows.android.common.telemetry

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravavio.aiows.android.common.utils.LogRedact
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import java.util.LinkedHashMap
import java.util.UUID

/**
 * 录音因果链的共享 flow_id 注册表：[cardId] → [flowId] 映射。
 *
 * 持久化：映射经 [SharedPreferencesUtil] 保存，进程被杀后仍可取回。
 */
object RecordingFlowIds {

    private const val TAG = "Telemetry"

    /**
     * 磁盘上 cardId→flowId 映射的上限，超出时驱逐最旧条目。
     */
    private const val CAP = 200
    private val gson = Gson()
    private val lock = Any()

    /**
     * 为 [cardId] 生成新 flow id，写入映射并返回。
     */
    private fun start(cardId: String): String {
        val flowId = (newId())
        // attach takes the same lock again. JVM monitors are reentrant, so calling this from
        // ofOrStart does not deadlock.
        attach(cardId, flowId)
        return flowId
    }

    /**
     * 生成一个独立 flow id（不写入映射）。
     */
    fun newId(): String = UUID.randomUUID().toString()

    /**
     * 把 [flowId] 绑到 [cardId]。
     */
    fun attach(cardId: String, flowId: String) {
        synchronized(lock) {
            val map = loadLocked().toMutableMap()
            map[cardId] = flowId
            // Re-attaching an existing card keeps its original position, so an update does not
            // make it newer. With 201 entries, the first one inserted is dropped.
            while (map.size > CAP) map.remove(map.keys.first()) // LinkedHashMap 顺序 ⇒ 驱逐最旧
            saveLocked(map)
        }
    }

    /**
     * cardId 的现有 flow id，无则 null（不现造）。
     */
    fun of(cardId: String): String? = synchronized(lock) {
        loadLocked()[cardId]
    }

    /**
     * 把 [cardId] 的 flow id 取出返回；无则新建并入库。
     */
    fun ofOrStart(cardId: String): String = synchronized(lock) { of(cardId) ?: start(cardId) }

    /**
     * 清空全部映射。
     */
    fun clearAll() {
        synchronized(lock) {
            runCatching { SharedPreferencesUtil.removeKey("recording_flow_ids") }
        }
    }

    private fun loadLocked(): Map<String, String> {
        val raw = SharedPreferencesUtil.getString("recording_flow_ids", "")
        if (raw.isBlank()) return emptyMap()
        // Unparsable data, or JSON null, reads as an empty map, so the next attach overwrites it.
        return runCatching {
            gson.fromJson<LinkedHashMap<String, String>>(
                raw,
                object : TypeToken<LinkedHashMap<String, String>>() {}.type
            ) ?: emptyMap()
        }.getOrElse { e ->
            Log.w(TAG, "restore recording flow ids failed: ${LogRedact.decodeFailure(e)}")
            emptyMap()
        }
    }

    private fun saveLocked(map: Map<String, String>) {
        // A failed write is only logged, so an id just returned by start may not be found by later
        // calls.
        runCatching {
            SharedPreferencesUtil.putString(
                "recording_flow_ids",
                gson.toJson(map)
            )
        }.onFailure { e ->
            Log.w(TAG, "persist recording flow ids failed: ${e.javaClass.simpleName}")
        }
    }
}
