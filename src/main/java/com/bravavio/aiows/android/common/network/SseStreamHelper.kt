/*
 * Turns one raw SSE frame, an event name plus its JSON text, into a StreamEventOutcome that tells
 * the chat UI what to do. The outcome can append a token, add a card message, finalize a message,
 * show a tool hint, report an error or mark the stream done. Each entry point parses the text into
 * a JsonObject and picks the payload, which is the nested data object or else the whole frame.
 * processSingleEvent then dispatches on the event name in parseOutcome and overlays the execution
 * identity, the top-level channel_id and, for message events only, the top-level seq. Most field
 * reads go through tolerant helpers that turn wrong types into null instead of throwing, so a
 * malformed frame yields an empty or reduced outcome rather than an exception.
 */
package com.bravavio.aiows.android.common.network

import android.util.Log
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.bravavio.aiows.android.common.network.bean.Citation
import com.bravavio.aiows.android.common.network.bean.Message
import com.bravavio.aiows.android.common.network.bean.WebSource
import com.bravavio.aiows.android.home.aichat.RecordTaskStatus

/**
 * 单条 SSE 事件解析 Helper。
 *
 * 事件 payload 优先取整帧内嵌的 `data` 对象，缺失或非对象时回退整帧。
 * `reason_code` / `task_status` / 顶层 `channel_id` 执行 strict-string 校验——`null` 以及任何非字符串 JSON 值
 * （数字 / 布尔 / 对象 / 数组）一律归 `null`。
 */
internal object SseStreamHelper {

    /**
     * 解析单条 SSE 事件。
     *
     * @param eventType event name
     * @param data 原始 data 字符串
     * @param transcriptCardContentMode transcript 卡片正文取 summary 或 markdown
     */
    fun processSingleEvent(
        eventType: String,
        data: String,
        transcriptCardContentMode: TranscriptCardContentMode,
    ): StreamEventOutcome {
        // Invalid JSON gives null here, and the payload below is then null too, so every field
        // read comes out null instead of throwing.
        val eventJson = parseJsonObject(data)
        val eventPayload = extractEventPayload(eventJson)

        val base = parseOutcome(
            eventType = eventType,
            eventJson = eventJson,
            eventPayload = eventPayload,
            transcriptCardContentMode = transcriptCardContentMode,
        )
        // The dispatched fields are kept and three frame-level fields are laid over them.
        // wireChannel reads the top-level channel_id strictly, so a numeric channel_id such as 7
        // becomes null here, while the card mapping below still reads it as "7". persistentSeq is
        // the top-level seq, not the payload seq that llm_token uses.
        return base.copy(
            executionIdentity = SseExecutionIdentity.decode(eventPayload),
            wireChannel = eventJson?.get("channel_id")?.strictStringOrNull(),
            persistentSeq = if (eventType == "message") eventJson?.get("seq")?.asLongOrNull() else null,
        )
    }

    /**
     * Reruns the full parse. SUMMARY mode only affects transcript cards, so it does not change the
     * result for message events.
     */
    fun isAcceptedFinalFrame(eventType: String, data: String): Boolean {
        if (eventType != "message") return false
        // There is no finalize when the text is empty and RecordTaskStatus.message rejects the
        // reason_code, so such frames are never accepted.
        val finalize = processSingleEvent(eventType, data, TranscriptCardContentMode.SUMMARY).messageFinalize
            ?: return false
        // For example, a frame with message_id "m1" and message_type "async_ack" is rejected. A
        // frame with a blank message_id, or with async_completion_expected true, is rejected too.
        return !finalize.messageId.isNullOrBlank() &&
            finalize.messageType != "async_ack" &&
            !finalize.asyncCompletionExpected
    }

    /**
     * Skips the per-event dispatch and returns only the execution identity plus the strictly read
     * top-level channel_id.
     */
    fun executionMetadata(data: String): Pair<SseExecutionIdentity?, String?> {
        val eventJson = parseJsonObject(data)
        return SseExecutionIdentity.decode(extractEventPayload(eventJson)) to
            eventJson?.get("channel_id")?.strictStringOrNull()
    }

    // MARK: - 私有：事件 payload 分发

    private fun parseOutcome(
        eventType: String,
        eventJson: JsonObject?,
        eventPayload: JsonObject?,
        transcriptCardContentMode: TranscriptCardContentMode,
    ): StreamEventOutcome {
        // Event names not listed here produce an empty default outcome.
        return when (eventType) {
            "llm_token" -> {
                // With Gson, a numeric text such as 5 still reads as "5". Only a missing, empty or
                // unreadable text gives the empty outcome below, which leaves the wait message
                // visible.
                val text = eventPayload?.get("text")?.asStringOrNull().orEmpty()
                if (text.isEmpty()) {
                    StreamEventOutcome()
                } else {
                    val turn = eventPayload?.get("turn")?.asIntOrNull()
                    // This seq comes from the payload and is separate from persistentSeq, which
                    // the caller sets from the top-level seq.
                    val seq = eventPayload?.get("seq")?.asLongOrNull()
                    StreamEventOutcome(
                        tokenAppend = TokenAppend(turn = turn, text = text, seq = seq),
                        shouldHideWaitMessage = true,
                    )
                }
            }
            "card_created" -> {
                val card = eventPayload ?: eventJson
                // `degraded=true`：本轮无可渲染卡，只回带 `lastCardDegraded`，不出卡片。
                val degraded = card?.get("degraded")?.let { runCatching { it.asBoolean }.getOrNull() } == true
                // 带非空 `origin` 的卡同样回带 `lastCardDegraded`。
                val lastCardDegraded = degraded || !card?.get("origin")?.asStringOrNull().isNullOrBlank()
                // A degraded card only hides the wait bubble. No card message and no channel
                // mapping are produced.
                if (degraded) {
                    return StreamEventOutcome(shouldHideWaitMessage = true)
                }
                val messageCard = card?.let {
                    // A card that fails to deserialize into MessageCard also falls back to only
                    // hiding the wait bubble.
                    runCatching { WireGson.instance.fromJson(it, MessageCard::class.java) }.getOrNull()
                } ?: return StreamEventOutcome(shouldHideWaitMessage = true)

                // 解析失败降级不抛：warn 后只提交文本缓冲。
                runCatching {
                    val cardResult = messageCard.card
                    val payload = cardResult.payload
                    val cardId = cardResult.card_id
                    // This is a lenient read, unlike wireChannel. The mapping is emitted only when
                    // both cardId and channelId are non-blank.
                    val channelId = eventJson?.get("channel_id")?.asStringOrNull()
                    val cardChannel = if (!cardId.isNullOrBlank() && !channelId.isNullOrBlank()) {
                        cardId to channelId
                    } else {
                        null
                    }
                    val message: Message? = when (cardResult.card_type) {
                        "todo" -> {
                            payload.items?.forEach { item ->
                                item.cardId = cardId
                                item.todoId = item.id
                            }
                            Message.TodoCard(cardResult, cardResult.title, cardResult.title, payload.items)
                        }
                        "note" -> Message.NoteCard(null, cardResult.title, payload.markdown)
                        "transcript" -> {
                            // SUMMARY falls back to markdown only when summary is null, so a blank
                            // summary is kept. MARKDOWN falls back to summary, or to "", when
                            // markdown is blank. For example, summary "" with markdown "# x" gives
                            // "" in SUMMARY mode and "# x" in MARKDOWN mode.
                            val summary = when (transcriptCardContentMode) {
                                TranscriptCardContentMode.SUMMARY -> payload.summary ?: payload.markdown
                                TranscriptCardContentMode.MARKDOWN ->
                                    payload.markdown.ifBlank { payload.summary ?: "" }
                            }
                            Message.NoteCard(null, cardResult.title, summary)
                        }
                        else -> {
                            // 未知 card_type 只 warn，不渲染。
                            val hasPayload = payload.items != null || payload.markdown.isNotEmpty()
                            warn(
                                "card_created 无法渲染: cardId=$cardId cardType=${cardResult.card_type} " +
                                    "hasPayload=$hasPayload"
                            )
                            null
                        }
                    }
                    // An unknown card_type leaves message null, but the outcome still hides the
                    // wait bubble and carries the card-channel mapping.
                    StreamEventOutcome(
                        messageToAdd = message,
                        shouldHideWaitMessage = true,
                        cardChannelMapping = cardChannel,
                    )
                }.getOrElse { e ->
                    warn("card_created 解析失败,降级为只隐藏等待气泡: ${e.message}")
                    // Any exception thrown while building the message ends up here, and the card
                    // is dropped.
                    StreamEventOutcome(shouldHideWaitMessage = true)
                }
            }
            "done" -> StreamEventOutcome(
                isDone = true,
                doneFinalStatus = eventPayload?.get("final_status")?.asStringOrNull(),
            )
            // tool_start / tool_result 一律归 toolHint。
            "tool_start" -> StreamEventOutcome(
                toolHint = ToolHint(
                    state = ToolState.START,
                    toolName = eventPayload?.get("tool_name")?.asStringOrNull(),
                ),
            )
            "tool_result" -> StreamEventOutcome(
                toolHint = ToolHint(
                    state = ToolState.RESULT,
                    toolName = eventPayload?.get("tool_name")?.asStringOrNull(),
                ),
            )
            "error" -> {
                val errorCode = eventPayload?.get("error_code")?.asStringOrNull()
                // A missing or blank message becomes "Unknown error", and copyRes is looked up
                // from error_code independently.
                val message = eventPayload?.get("message")?.asStringOrNull().orEmpty().ifBlank { "Unknown error" }
                StreamEventOutcome(
                    shouldHideWaitMessage = true,
                    errorNotice = SseErrorNotice(
                        copyRes = SseErrorCopy.messageResOrNull(errorCode),
                        fallbackText = message,
                        recordTaskStatus = RecordTaskStatus.error(
                            code = eventPayload?.get("reason_code")?.strictStringOrNull(),
                            params = eventPayload?.get("reason_params"),
                        ),
                    ),
                )
            }
            "message" -> {
                // content 可以是纯字符串，也可以是 `{text, citations}` 对象。
                val content = eventPayload?.get("content")
                // A string primitive is used as the text. An object supplies text and citations. A
                // JSON null or an array falls through to an empty text with no citations.
                val (textFromContent, citationsFromContent) = when {
                    content == null -> "" to emptyList<Citation>()
                    content.isJsonPrimitive -> (content.asStringOrNull() ?: "") to emptyList<Citation>()
                    content.isJsonObject -> {
                        val obj = content.asJsonObject
                        val text = obj.get("text")?.asStringOrNull() ?: ""
                        val citations = obj.get("citations")?.let { extractCitations(it) } ?: emptyList()
                        text to citations
                    }
                    else -> "" to emptyList<Citation>()
                }

                // 正文为空时，只有 `RecordTaskStatus.message` 认可的 reason_code 交付才继续 finalize。
                if (textFromContent.isEmpty() && RecordTaskStatus.message(
                        code = eventPayload?.get("reason_code")?.strictStringOrNull(),
                        params = eventPayload?.get("reason_params"),
                        answer = eventPayload?.get("answer_content"),
                    ) == null
                ) {
                    // This is an empty outcome, so the wait message stays visible and no finalize
                    // is produced.
                    StreamEventOutcome()
                } else {
                    val messageTurn = eventPayload?.get("turn")?.asIntOrNull()
                    // 顶层 citations 非空时优先，否则回落 content.citations。
                    val resolvedCitations =
                        eventPayload?.get("citations")?.let { extractCitations(it) } ?: emptyList()
                    // Top-level citations win only when they yield at least one entry. For
                    // example, top-level [] together with content.citations ["c1"] gives a single
                    // Citation with cardId "c1".
                    val persisted = resolvedCitations.ifEmpty { citationsFromContent }
                    // reasonCode and taskStatus accept only JSON strings. asyncCompletionExpected
                    // is false whenever the value is missing or cannot be read as a boolean.
                    StreamEventOutcome(
                        messageFinalize = MessageFinalize(
                            turn = messageTurn,
                            finalText = textFromContent,
                            citations = persisted,
                            messageType = eventPayload?.get("message_type")?.asStringOrNull(),
                            deliveryPhase = eventPayload?.get("delivery_phase")?.asStringOrNull(),
                            asyncCompletionExpected = eventPayload?.get("async_completion_expected")
                                ?.let { runCatching { it.asBoolean }.getOrNull() } == true,
                            messageId = eventPayload?.get("message_id")?.asStringOrNull(),
                            reasonCode = eventPayload?.get("reason_code")?.strictStringOrNull(),
                            reasonParams = eventPayload?.get("reason_params"),
                            answerContent = eventPayload?.get("answer_content"),
                            taskStatus = eventPayload?.get("task_status")?.strictStringOrNull(),
                            webSources = webSources(eventPayload?.get("web_sources")),
                        ),
                        shouldHideWaitMessage = true,
                    )
                }
            }
            else -> StreamEventOutcome()
        }
    }

    /**
     * 把完整 SSE JSON 解成一份 [JsonObject]。失败返回 null。
     */
    private fun parseJsonObject(raw: String): JsonObject? =
        runCatching { WireGson.instance.fromJson(raw, JsonObject::class.java) }.getOrNull()

    /** 内嵌 `data` 为对象时取之，否则回退整帧。 */
    private fun extractEventPayload(eventJson: JsonObject?): JsonObject? {
        // Without a parsed frame there is no payload, so all field reads fall through as null.
        if (eventJson == null) return null
        val data = eventJson.get("data")
        // If data is a string, an array or a primitive, the whole frame is used as the payload, so
        // its top-level fields are read directly.
        return if (data != null && data.isJsonObject) data.asJsonObject else eventJson
    }

    /** `web_sources: [{title,url}]` → 模型；缺省 / 非数组 / 非对象项 / 非 string 字段 → 跳过。 */
    private fun webSources(el: JsonElement?): List<WebSource> =
        if (el == null || !el.isJsonArray) emptyList()
        else el.asJsonArray.mapNotNull {
            // An entry is skipped unless it is an object whose url and title are both JSON
            // strings. For example, {"url": 1, "title": "a"} is dropped.
            val o = if (it.isJsonObject) it.asJsonObject else return@mapNotNull null
            val url = o.get("url")?.strictStringOrNull() ?: return@mapNotNull null
            val title = o.get("title")?.strictStringOrNull() ?: return@mapNotNull null
            WebSource(title = title, url = url)
        }

    /**
     * 用 `runCatching { asString }.getOrNull()` 把坏类型 / 意外类型吃成 null，调用方按 optional 兜底。
     */
    private fun JsonElement.asStringOrNull(): String? = runCatching { asString }.getOrNull()

    /** 只接受 JSON 字符串原值，其余一律 null。 */
    private fun JsonElement.strictStringOrNull(): String? =
        takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

    /**
     * A non-array value such as an object gives an empty list, which lets the message branch fall
     * back to content.citations.
     */
    private fun extractCitations(el: JsonElement): List<Citation> {
        // 双形态：对象形态反序列化为 Citation；裸字符串形态构造只带首字段的 Citation。
        if (!el.isJsonArray) return emptyList()
        return el.asJsonArray.mapNotNull { item ->
            when {
                item == null || item.isJsonNull -> null
                // An object that fails to deserialize is dropped instead of failing the whole
                // list.
                item.isJsonObject -> runCatching { WireGson.instance.fromJson(item, Citation::class.java) }.getOrNull()
                // A number primitive is read as a string too, so 42 becomes a Citation with cardId
                // "42".
                item.isJsonPrimitive -> item.asStringOrNull()?.let { Citation(cardId = it) }
                else -> null
            }
        }
    }

    /**
     * Gson parses numeric strings here, so "12" gives 12. A non-numeric value or a non-primitive
     * gives null.
     */
    private fun JsonElement.asLongOrNull(): Long? = runCatching { asLong }.getOrNull()

    private fun JsonElement.asIntOrNull(): Int? = runCatching { asInt }.getOrNull()

    /**
     * Any exception from Log.w is swallowed, so a logging failure never changes the parse outcome.
     */
    private fun warn(message: String) {
        runCatching { Log.w(TAG, message) }
    }

    private const val TAG = "SseStreamHelper"
}
