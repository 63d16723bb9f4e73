/*
 * Turns a JSON array of AudioCardTask.Card objects into TranscriptSegment values, filling defaults
 * for missing fields and returning an empty list instead of throwing when the input cannot be
 * parsed.
 */
package com.bravavio.aiows.android.common.network

import android.util.Log
import com.google.gson.reflect.TypeToken
import com.bravavio.aiows.android.common.network.bean.TranscriptSegment
import com.bravavio.aiows.android.trans.bean.AudioCardTask

/**
 * 转写卡片工具类
 * 处理内容解析和数据转换
 */
class TranscriptCardHelper {
    companion object {
        /**
         * 解析内容字符串为片段列表,解析失败时返回空列表
         */
        fun parseContentString(contentJson: String?): List<TranscriptSegment> {
            // Null and "" both return an empty list before Gson is called.
            if (contentJson.isNullOrEmpty()) return emptyList()
            
            return try {
                // TypeToken keeps the generic List<Card> element type, which a plain class literal
                // would lose to erasure.
                val type = object : TypeToken<List<AudioCardTask.Card>>() {}.type
                val cards: List<AudioCardTask.Card> = WireGson.instance.fromJson(contentJson, type)
                
                // A missing isFinal becomes true, missing numbers 0 and missing speaker or content
                // "", while speakerRole and speakerName stay nullable.
                cards.map { card ->
                    TranscriptSegment(
                        beginTime = card.beginTime ?: 0,
                        content = card.content ?: "",
                        index = card.index ?: 0,
                        isFinal = card.isFinal ?: true,
                        speaker = card.speaker ?: "",
                        time = card.time ?: 0,
                        originalSpeakerId = card.originalSpeakerId?.toString(),
                        speakerRole = card.speakerRole,
                        speakerName = card.speakerName
                    )
                }
            } catch (e: Exception) {
                // A JSON literal null also ends here, because assigning Gson's null result to the
                // non-null cards throws.
                Log.e("TranscriptCardHelper", "Failed to parse content", e)
                emptyList()
            }
        }
    }
}
