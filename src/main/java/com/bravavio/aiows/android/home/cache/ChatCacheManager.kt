/*
 * Turns ChatMessage objects into CachedChatMessage rows (Gson JSON, channel id and a synthetic
 * timestamp), stores them through the Room DAO, and reads them back by channel. Bulk writes give
 * each message a timestamp one millisecond below the previous one, so the stored timestamps follow
 * the sort order. Writes driven by SSE events and sent requests do not use the DAO. They run raw
 * SQL inside protectedMetadataWrite, which opens a transaction, runs it through the gate's commit
 * callback, and checks the account before and after writing. Public methods catch exceptions and
 * either log them or return false or an empty list.
 */
package com.bravavio.aiows.android.home.cache

import android.content.Context
import android.util.Log
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteDatabase
import com.google.gson.Gson
import com.bravavio.aiows.android.common.network.SseEventRoute
import com.bravavio.aiows.android.common.network.SseEventTicket
import com.bravavio.aiows.android.common.network.SseExecutionGate
import com.bravavio.aiows.android.common.network.SseExecutionIdentity
import com.bravavio.aiows.android.common.network.SseRequestScope
import com.bravavio.aiows.android.common.network.bean.ChatMessage
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 聊天消息缓存管理器
 * 
 * 职责：
 * - 接收从API获取的消息列表
 * - 转换为CachedChatMessage实体
 * - 写入Room数据库
 * - 提供缓存读取/清理方法
 */
class ChatCacheManager private constructor(context: Context) {
    
    companion object {
        private const val TAG = "ChatCacheManager"
        
        @Volatile
        private var INSTANCE: ChatCacheManager? = null
        /**
         * Shared by every caller of captureIntentTimestamp, so the values it hands out keep
         * increasing across the whole process.
         */
        private val intentClock = AtomicLong()
        
        /**
         * Double-checked locking on the volatile INSTANCE. Only the application context is kept.
         */
        fun getInstance(context: Context): ChatCacheManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ChatCacheManager(context.applicationContext).also { INSTANCE = it }
            }
        }

        /**
         * Returns whichever is larger: the current time, or the last value plus one. For example,
         * if the last value is 1000 and the clock also reads 1000, the result is 1001. Two calls
         * in the same millisecond therefore never return the same value.
         */
        fun captureIntentTimestamp(): Long {
            return intentClock.updateAndGet { previous ->
                max(System.currentTimeMillis(), previous + 1)
            }
        }
    }
    
    private val db = ChatCacheDatabase.getInstance(context)
    private val dao = db.chatMessageDao()
    private val gson = Gson()
    
    /**
     * 批量缓存消息（在事务中追加写入，时间戳排在该channelId现有最旧缓存之前）
     */
    suspend fun cacheMessages(messages: List<ChatMessage>, channelId: String): Unit = withContext(Dispatchers.IO) {
        try {
            // Reading the oldest timestamp and inserting happen in one transaction, so the
            // baseline cannot go stale before the insert.
            val entities = db.withTransaction {
                // With no cached rows the value is Long.MAX_VALUE, so the minOf on the next line
                // picks the current time. If the oldest row is 5000 and now is 9000, the baseline
                // is 4999, and a batch of three gets 4999, 4998 and 4997.
                val scopeBaseline = dao.getOldestTimestampByScope(channelId) ?: Long.MAX_VALUE
                val baseline = minOf(System.currentTimeMillis(), scopeBaseline - 1)
                messages.toEntities(channelId, baseline).also { replacements ->
                    dao.insertMessages(replacements)
                }
            }
            Log.d(TAG, "Cached ${entities.size} messages")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cache messages: ${e.message}")
        }
    }

    /**
     * 覆盖式写入消息（先清空该channelId缓存，再批量插入）
     * 用于历史列表快照，避免不同列表复用同一个channelId时残留旧消息。
     */
    suspend fun replaceMessages(messages: List<ChatMessage>, channelId: String): Unit = withContext(Dispatchers.IO) {
        try {
            // Unlike cacheMessages, the newest message is stamped with the current time, whatever
            // rows the channel holds already.
            val entities = messages.toEntities(channelId, System.currentTimeMillis())
            dao.replaceMessagesByScope(channelId, entities)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to replace cache: ${e.message}")
        }
    }

    private fun List<ChatMessage>.toEntities(channelId: String, newestTimestamp: Long): List<CachedChatMessage> {
        // Sorts newest first by created_at, falling back to timestamp and then "", compared as
        // strings. Ties are broken by message_index, with a missing index last. The element at
        // index i gets newestTimestamp - i, so 1000 gives 1000, 999, 998.
        return sortedWith(
            compareByDescending<ChatMessage> { it.created_at ?: it.timestamp ?: "" }
                .thenByDescending { it.message_index ?: Int.MIN_VALUE }
        ).mapIndexed { index, message ->
            CachedChatMessage(
                messageId = message.message_id,
                contentJson = gson.toJson(message),
                channelId = channelId,
                timestamp = newestTimestamp - index
            )
        }
    }
    
    /**
     * 缓存单条消息
     */
    suspend fun cacheMessage(message: ChatMessage, channelId: String): Unit = withContext(Dispatchers.IO) {
        try {
            // A single message is stamped with the current time and ignores the channel's existing
            // timestamps.
            val entity = CachedChatMessage(
                messageId = message.message_id,
                contentJson = gson.toJson(message),
                channelId = channelId,
                timestamp = System.currentTimeMillis()
            )
            dao.insertMessage(entity)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cache message: ${e.message}")
        }
    }

    suspend fun cacheSseMessage(
        message: ChatMessage,
        ticket: SseEventTicket,
        gate: SseExecutionGate,
        accountIsCurrent: (SseRequestScope) -> Boolean,
    ): Boolean = withContext(Dispatchers.IO) {
        // A message whose user or channel differs from the ticket scope, or a ticket whose
        // identity is still Pending, is refused before any database work.
        if (
            message.user_id != ticket.scope.userId ||
            message.channel_id != ticket.scope.channelId ||
            ticket.identity is SseExecutionIdentity.Pending
        ) return@withContext false
        val json = gson.toJson(message)
        // For a Legacy identity on the HISTORY route, a conflicting row is kept (IGNORE). In every
        // other case it is overwritten (REPLACE).
        val conflictPolicy = if (
            ticket.identity is SseExecutionIdentity.Legacy &&
            ticket.route == SseEventRoute.HISTORY
        ) "IGNORE" else "REPLACE"
        // The Boolean returned by gate.commit becomes this method's result.
        protectedMetadataWrite(
            scope = ticket.scope,
            commit = { gate.commit(ticket, it) },
            accountIsCurrent = accountIsCurrent,
        ) { database ->
            database.execSQL(
                "INSERT OR $conflictPolicy INTO cached_chat_messages (messageId, content_json, channel_id, timestamp) VALUES (?, ?, ?, ?)",
                arrayOf(
                    message.message_id,
                    json,
                    ticket.scope.channelId,
                    System.currentTimeMillis()
                )
            )
        }
    }

    suspend fun cacheRequestTurn(
        message: ChatMessage,
        original: SseRequestScope,
        cardId: String,
        defaultTitle: String,
        gate: SseExecutionGate,
        sentAtMillis: Long = captureIntentTimestamp(),
        accountIsCurrent: (SseRequestScope) -> Boolean,
    ): Boolean = withContext(Dispatchers.IO) {
        // Same scope check as for SSE messages. The conversation and message rows are written only
        // for a matching user and channel.
        if (
            message.user_id != original.userId ||
            message.channel_id != original.channelId
        ) return@withContext false
        val json = gson.toJson(message)
        // When preview is null, the title falls back to defaultTitle and last_preview is stored as
        // null.
        val preview = ConversationTitle.fromFirstMessage(message.content.text)
        // The INSERT OR IGNORE leaves an existing conversation's title, card and created_at
        // untouched.
        protectedMetadataWrite(
            scope = original,
            commit = { gate.commitRequest(original, it) },
            accountIsCurrent = accountIsCurrent,
        ) { database ->
            database.execSQL(
                "INSERT OR IGNORE INTO chat_conversations (channel_id,title,card_id,created_at,updated_at,last_preview,title_source) VALUES (?,?,?,?,?,?,?)",
                arrayOf(
                    original.channelId,
                    preview ?: defaultTitle,
                    cardId,
                    sentAtMillis,
                    sentAtMillis,
                    preview,
                    "auto"
                )
            )
            // Only moves updated_at forward. If a row has updated_at 2000 and sentAtMillis is
            // 1500, nothing changes, so an older send cannot overwrite a newer preview.
            database.execSQL(
                "UPDATE chat_conversations SET updated_at=?,last_preview=? WHERE channel_id=? AND updated_at<=?",
                arrayOf(sentAtMillis, preview, original.channelId, sentAtMillis)
            )
            // The request message takes sentAtMillis as its timestamp, which matches the
            // conversation's updated_at.
            database.execSQL(
                "INSERT OR REPLACE INTO cached_chat_messages (messageId,content_json,channel_id,timestamp) VALUES (?,?,?,?)",
                arrayOf(message.message_id, json, original.channelId, sentAtMillis)
            )
        }
    }

    /**
     * Marks an account change, so it can be told apart from a real write failure.
     */
    private class RetiredSseCacheWrite : RuntimeException()

    /**
     * 在事务内执行写入；写入前后账号都必须仍为当前账号，否则放弃并回滚
     */
    private suspend fun protectedMetadataWrite(
        scope: SseRequestScope,
        commit: ((() -> Unit) -> Boolean),
        accountIsCurrent: (SseRequestScope) -> Boolean,
        write: (SupportSQLiteDatabase) -> Unit,
    ): Boolean = withContext(Dispatchers.IO) {
        /**
         * Tracks whether the transaction still has to be ended. It is cleared once the block ends
         * the transaction itself, so finally does not end it a second time.
         */
        var started = false
        try {
            db.beginTransaction()
            started = true
            // If commit never runs the block, started stays true, finally ends the transaction
            // without marking it successful, and the result is whatever commit returned.
            commit {
                // Throwing here or after the write skips setTransactionSuccessful, so the
                // endTransaction in finally rolls the write back.
                if (!accountIsCurrent(scope)) throw RetiredSseCacheWrite()
                write(db.openHelper.writableDatabase)
                if (!accountIsCurrent(scope)) throw RetiredSseCacheWrite()
                db.setTransactionSuccessful()
                db.endTransaction()
                started = false
            }
        } catch (_: RetiredSseCacheWrite) {
            false
        } catch (e: Exception) {
            // Only the exception's class name is logged, not its message.
            Log.w(TAG, "Scoped chat metadata write failed: ${e.javaClass.simpleName}")
            false
        } finally {
            if (started) db.endTransaction()
        }
    }
    
    /**
     * 加载历史消息（从缓存）
     */
    suspend fun loadCachedMessages(channelId: String, limit: Int = 20): List<ChatMessage> = withContext(Dispatchers.IO) {
        try {
            val entities = dao.getMessagesByScope(channelId, limit)
            // Rows whose JSON fails to parse are dropped, so the result may hold fewer than limit
            // messages.
            entities.mapNotNull { entity ->
                try {
                    gson.fromJson(entity.contentJson, ChatMessage::class.java)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to deserialize cached message: ${e.message}")
                    null
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load cached messages: ${e.message}")
            emptyList()
        }
    }
    
    /**
     * 检查是否存在缓存
     */
    suspend fun hasCache(channelId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // Returns false both for an empty channel and on error.
            dao.getMessageCountByScope(channelId) > 0
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * 清空指定channelId的缓存
     */
    suspend fun clearCache(channelId: String): Unit = withContext(Dispatchers.IO) {
        try {
            // Errors are logged and not rethrown, so the caller cannot tell whether the rows were
            // removed.
            dao.clearMessagesByScope(channelId)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear cache: ${e.message}")
        }
    }
    
    /**
     * 清空所有缓存
     */
    suspend fun clearAllCache(): Unit = withContext(Dispatchers.IO) {
        try {
            // Like clearCache but not limited to one channel. Failures are only logged.
            dao.clearAll()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear all cache: ${e.message}")
        }
    }
}
