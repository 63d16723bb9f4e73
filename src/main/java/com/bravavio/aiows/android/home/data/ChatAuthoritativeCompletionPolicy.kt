/*
 * Decides whether a reply to one user message has finished, by polling chat history on a growing
 * schedule. state finds the user message by client id in a newest-first history and judges only
 * the assistant messages newer than it. await sleeps, reloads and returns the first verdict, or
 * INTERRUPTED once every delay is used.
 */
package com.bravavio.aiows.android.home.data

import com.bravavio.aiows.android.common.network.bean.ChatMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

object ChatAuthoritativeCompletionPolicy {
    /**
     * These delays sum to 120 000 ms, the minimum total wait before INTERRUPTED.
     */
    val pollDelaysMs: List<Long> = listOf(2_000, 3_000, 5_000, 8_000, 13_000, 21_000, 30_000, 38_000)

    fun state(
        historyNewestFirst: List<ChatMessage>,
        clientMessageId: String,
    ): AuthoritativeCompletionState? {
        val userIndex = historyNewestFirst.indexOfFirst { message ->
            message.role.equals("user", ignoreCase = true) &&
                message.client_message_id == clientMessageId
        }
        if (userIndex < 0) return null

        // Indices below userIndex hold newer messages. firstOrNull takes the newest assistant
        // message that gives a verdict, so a newer async_ack is skipped in favour of an older text
        // reply.
        return historyNewestFirst.subList(0, userIndex)
            .asSequence()
            .filter { it.role.equals("assistant", ignoreCase = true) }
            .mapNotNull { response ->
                val messageType = (response.message_type ?: response.content.messageType)
                    ?.trim()
                    ?.lowercase()
                val phase = response.content.deliveryPhase?.trim()?.lowercase()
                val hasText = !response.content.text.isNullOrBlank()
                when {
                    messageType == "async_completion" && phase == "failed" ->
                        AuthoritativeCompletionState.FAILED
                    messageType == "async_completion" && hasText ->
                        AuthoritativeCompletionState.COMPLETED
                    // Any other type with text counts as completed, but an async_ack never does,
                    // even with text.
                    messageType != "async_ack" && hasText ->
                        AuthoritativeCompletionState.COMPLETED
                    else -> null
                }
            }
            .firstOrNull()
    }

    suspend fun await(
        clientMessageId: String,
        delaysMs: List<Long> = pollDelaysMs,
        delayFn: suspend (Long) -> Unit = { delay(it) },
        loadHistory: suspend () -> List<ChatMessage>,
    ): AuthoritativeCompletionState {
        delaysMs.forEach { ms ->
            delayFn(ms)
            // 取消向上传播；其他加载失败按空历史处理
            val history = try {
                loadHistory()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                emptyList()
            }
            // A null verdict means keep polling, even when the user message is absent.
            state(history, clientMessageId)?.let { return it }
        }
        return AuthoritativeCompletionState.INTERRUPTED
    }
}
