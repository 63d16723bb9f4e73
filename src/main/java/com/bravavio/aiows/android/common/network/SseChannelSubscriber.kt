/*
 * Opens a server-sent-events stream for one channel over ApiClient.streamingClient, logs each
 * OkHttp listener callback and forwards it to the caller's lambdas. Nothing is stored between
 * calls: the URL, request and factory are built on every subscribe. The returned EventSource is
 * the only handle for cancelling the stream.
 */
package com.bravavio.aiows.android.common.network

import android.util.Log
import okhttp3.Request
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

/**
 * 信道订阅者：GET `/v3/stream/{channel_id}`，`Accept: text/event-stream`。
 *
 * 仅负责建立 SSE 连接并分发回调，不持有任何状态；回调原样转出 `(eventName, data, lastMessageId)`。
 *
 * 传入 requestScope 时，会把 `(userId, account)` 作为 [AccountRequestOrigin] tag 附到 [Request] 上。
 */
object SseChannelSubscriber {
    private const val TAG = "SseChannel"

    /**
     * 建立一个信道 SSE 订阅。
     *
     * @param channelId 信道 ID
     * @param afterSeq 增量游标；null 表示省略参数
     * @param onOpen 连接建立回调
     * @param onEvent 事件到达回调，包含原始 event / data / lastMessageId
     * @param onClosed 连接关闭回调
     * @param onFailure 连接失败回调
     * @return 返回的 [EventSource] 由调用方持有和管理，需要断开时调 [EventSource.cancel]
     */
    fun subscribe(
        channelId: String,
        afterSeq: Long?,
        requestScope: SseRequestScope? = null,
        onOpen: () -> Unit = {},
        onEvent: (event: String, data: String, lastMessageId: String?) -> Unit,
        onClosed: () -> Unit = {},
        onFailure: (t: Throwable?, response: okhttp3.Response?) -> Unit = { _, _ -> },
    ): EventSource {
        // Example: channelId "c1" with afterSeq 7 gives BASE_URL + "/v3/stream/c1?after_seq=7". A
        // null afterSeq drops the query, while 0 is still sent. channelId is appended as given, so
        // it must already be URL-safe.
        val url = buildString {
            append(ApiClient.BASE_URL.trimEnd(*charArrayOf()))
            append("/v3/stream/")
            append(channelId)
            if (afterSeq != null) append("?after_seq=").append(afterSeq)
        }
        val request = Request.Builder()
            .url(url)
            .header("Accept", "text/event-stream")
            .apply {
                // The tag is keyed by AccountRequestOrigin's class, so code holding the Request
                // can read it with tag(AccountRequestOrigin::class.java). Without a scope, no tag
                // is set.
                requestScope?.let { scope ->
                    tag(
                        AccountRequestOrigin::class.java,
                        AccountRequestOrigin(
                            userId = scope.userId,
                            account = scope.account,
                        ),
                    )
                }
            }
            .build()

        val factory = EventSources.createFactory(ApiClient.streamingClient)
        // The anonymous listener captures channelId and afterSeq only for its log lines.
        return factory.newEventSource(request, object : EventSourceListener() {
            override fun onOpen(eventSource: EventSource, response: okhttp3.Response) {
                Log.i(TAG, "onOpen: channel=$channelId afterSeq=$afterSeq code=${response.code}")
                onOpen()
            }

            override fun onEvent(
                eventSource: EventSource,
                id: String?,
                type: String?,
                data: String,
            ) {
                // Only the data length is logged, never the payload.
                Log.i(TAG, "onEvent: type=${type ?: "message"}$id len=${data.length}")
                // A null type becomes "message", the SSE default event type; the event id is
                // passed on as lastMessageId and may be null.
                onEvent(type ?: "message", data, id)
            }

            override fun onClosed(eventSource: EventSource) {
                Log.i(TAG, "onClosed: channel=$channelId")
                onClosed()
            }

            override fun onFailure(
                eventSource: EventSource,
                t: Throwable?,
                response: okhttp3.Response?,
            ) {
                // t and response can each be null; both are handed to the caller unchanged.
                Log.w(TAG, "onFailure: channel=$channelId code=${response?.code} err=$t")
                onFailure(t, response)
            }
        })
    }
}
