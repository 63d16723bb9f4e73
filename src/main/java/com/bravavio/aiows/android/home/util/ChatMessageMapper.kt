package com.bravavio.aiows.android.home.util

import com.bravavio.aiows.android.common.network.bean.CardMetadata
import com.bravavio.aiows.android.common.network.bean.CardPayload
import com.bravavio.aiows.android.common.network.bean.CardResult
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.ChatMessage
import com.bravavio.aiows.android.common.network.bean.Citation
import com.bravavio.aiows.android.common.network.bean.Message
import com.bravavio.aiows.android.common.network.bean.TodoItem
import com.bravavio.aiows.android.common.utils.ToolUseStripper
import com.bravavio.aiows.android.home.aichat.AiMessageFeedback
import com.bravavio.aiows.android.home.aichat.ChatTaskStatus
import com.bravavio.aiows.android.home.aichat.ChatTerminationReason
import com.bravavio.aiows.android.home.aichat.ClarificationProtocol
import com.bravavio.aiows.android.home.aichat.RecordTaskStatus

object ChatMessageMapper {
    /**
     * Builds messages in the sorted order, newest first. readCardDetails is only consulted for
     * card ids found in read-card or display-card markup, and a card id that has no entry there
     * falls through to the message's own content.
     */
    fun processMessages(
        messageList: List<ChatMessage>?,
        readCardDetails: Map<String, CardVo> = emptyMap()
    ): List<Message> {
        val result = mutableListOf<Message>()
        // A null history gives an empty list, and an empty history gives one the same way.
        if (messageList == null) return result
        // Newest first; ties broken by the higher message index
        val sortedMessages = messageList.sortedWith(
            compareByDescending<ChatMessage> { it.created_at ?: it.timestamp ?: "" }
                .thenByDescending { it.message_index ?: Int.MIN_VALUE }
        )
        // The payloads are parsed up front because the card-display check below needs all of them
        // before the main loop starts, and the loop reuses them by index.
        val parsedToolPayloads = sortedMessages.map { parseToolUsePayload(it.content.text) }
        val hasCardDisplay = parsedToolPayloads.any { payload ->
            payload != null &&
                (payload.toolName == "display-card" || payload.toolName == "read-card") &&
                !payload.cardId.isNullOrBlank()
        }
        sortedMessages.forEachIndexed { index, msg ->
            val parsedClarification = ClarificationProtocol.parse(
                assistantMessageId = msg.message_id,
                reasonCode = msg.content.reasonCode,
                reasonParams = msg.content.reasonParams
            )
            // The list is sorted newest first, so subList(0, index) holds the messages newer than
            // this one. Any user message among them means the clarification was already answered.
            val hasUserReplyAfterClarification = parsedClarification != null &&
                sortedMessages.subList(0, index).any { previous ->
                    (previous.role ?: previous.sender) == "user"
                }
            if (hasUserReplyAfterClarification) {
                parsedClarification?.markConsumed()
            }
            // This is the text with tool-use segments removed. It is null when nothing but markup
            // or whitespace remains.
            val plainText = extractPlainTextWithoutToolUse(msg.content.text)
            val toolPayload = parsedToolPayloads[index]
            if (toolPayload != null) {
                when (toolPayload.toolName) {
                    "create-todo" -> {
                        // A displayed card takes precedence over todos created by tool use
                        if (hasCardDisplay) return@forEachIndexed
                        val todoCard = buildTodoCardFromToolUse(toolPayload)
                        if (todoCard != null) {
                            result.add(todoCard)
                            return@forEachIndexed
                        }
                    }
                    "read-card", "display-card" -> {
                        // A read-card message with no visible text of its own is dropped entirely,
                        // even when its card could be resolved from readCardDetails.
                        if (toolPayload.toolName == "read-card" &&
                            plainText.isNullOrBlank() &&
                            toolPayload.message.isNullOrBlank()
                        ) {
                            return@forEachIndexed
                        }
                        // When the card does not resolve, the generic assistant handling below
                        // shows the plain text, so it is not added here as well.
                        val resolvedCardVo = toolPayload.cardId?.takeIf { it.isNotBlank() }
                            ?.let { readCardDetails[it] }
                        // This mirrors the conditions under which the assistant branch below runs:
                        // no resolved card, no embedded card, and an ai or assistant role. When
                        // all three hold, adding plainText here would show it twice.
                        val genericAddsText = resolvedCardVo == null && msg.content.card == null &&
                            (msg.role ?: msg.sender).let { it == "ai" || it == "assistant" }
                        if (!plainText.isNullOrBlank()) {
                            if (!genericAddsText) result.add(
                                Message.TextMessage(
                                    null,
                                    text = plainText,
                                    messageId = msg.message_id,
                                    feedback = AiMessageFeedback.fromWire(msg.feedback?.rating)
                                )
                            )
                        } else if (!toolPayload.message.isNullOrBlank()) {
                            // The tool's own message is used only when the visible text is blank.
                            // It is added whatever genericAddsText says, because the generic
                            // branch would only show the blank normalized text.
                            result.add(
                                Message.TextMessage(
                                    null,
                                    text = toolPayload.message,
                                    messageId = msg.message_id,
                                    feedback = AiMessageFeedback.fromWire(msg.feedback?.rating)
                                )
                            )
                        }
                        // After a card resolves, it is appended and the iteration ends, so an
                        // embedded card or role text on the same message is not rendered. An
                        // unresolved id lets control continue to the generic handling.
                        toolPayload.cardId?.takeIf { it.isNotBlank() }?.let { cardId ->
                            readCardDetails[cardId]?.let { cardVo ->
                                appendCardVoMessage(result, cardVo)
                                return@forEachIndexed
                            }
                        }
                    }
                }
            }

            val card = msg.content.card
            if (card != null) {
                // The kind comes from the message type, then the message_type, then the card's own
                // card_type. Kinds not listed here add nothing.
                when (msg.type ?: msg.message_type ?: card.card_type ?: "") {
                    "transcript", "card_transcript" -> {
                        result.add(
                            Message.NoteCard(
                                null,
                                title = card.title,
                                content = card.payload.summary ?: ""
                            )
                        )
                    }
                    "card_note", "note" -> {
                        // A note card is only shown when both the trimmed title and the trimmed
                        // markdown are non-empty.
                        val title = card.title.trim()
                        val content = card.payload.markdown.trim()
                        if (title.isNotEmpty() && content.isNotEmpty()) {
                            result.add(Message.NoteCard(null, title = title, content = content))
                        }
                    }
                    "card_todo", "todo" -> {
                        card.payload.items?.forEach { it.cardId = card.card_id; it.todoId = it.id }
                        result.add(
                            Message.TodoCard(
                                busResponse = card,
                                title = card.title,
                                details = card.payload.items?.firstOrNull()?.text ?: card.title,
                                items = card.payload.items
                            )
                        )
                    }
                }
            } else {
                // Roles other than user, ai and assistant produce no message.
                when (msg.role ?: msg.sender) {
                    "user" -> msg.content.text?.let { text ->
                        val citations = msg.content.citations ?: emptyList()
                        result.add(
                            Message.SendTextMessage(
                                text = text,
                                // Without citations, fall back to the card referenced by the tool use
                                citations = citations.ifEmpty {
                                    // For example, a user message with no citations whose tool use
                                    // names card-id c1 gets the single citation Citation("c1").
                                    // With no card id, the list stays empty.
                                    listOfNotNull(
                                        toolPayload?.cardId
                                            ?.takeIf { cardId -> cardId.isNotBlank() }
                                            ?.let { cardId -> Citation(cardId) }
                                    )
                                },
                                clientMessageId = msg.client_message_id
                            )
                        )
                    }
                    "ai", "assistant" -> {
                        val text = msg.content.text ?: ""
                        val reasonMessage = RecordTaskStatus.message(
                            code = msg.content.reasonCode,
                            params = msg.content.reasonParams,
                            answer = msg.content.answerContent
                        )
                        // A null text becomes an empty string, and the stripped result falls back
                        // to empty rather than null.
                        val normalizedText = extractPlainTextWithoutToolUse(text).orEmpty()
                        // An assistant message that is empty after stripping is still shown when
                        // it carries a task status message, for example a termination whose reason
                        // code RecordTaskStatus maps to text.
                        if (normalizedText.isNotEmpty() || reasonMessage != null) {
                            result.add(
                                Message.TextMessage(
                                    null,
                                    text = normalizedText,
                                    citations = msg.content.citations ?: emptyList(),
                                    webSources = msg.content.webSources ?: emptyList(),
                                    messageId = msg.message_id,
                                    feedback = AiMessageFeedback.fromWire(msg.feedback?.rating),
                                    terminationReason = ChatTerminationReason.fromWire(msg.content.reasonCode),
                                    recordTaskStatus = reasonMessage,
                                    taskStatus = ChatTaskStatus.fromWire(msg.content.taskStatus),
                                    clarificationPrompt = parsedClarification
                                )
                            )
                        }
                    }
                }
            }
        }
        return result
    }

    fun parseToolUsePayload(text: String?): ToolUsePayload? {
        val content = text?.trim().orEmpty()
        if (!content.contains("<tool_use>")) return null
        val toolName = Regex("<tool-name>\\s*([^<]+?)\\s*</tool-name>")
            .find(content)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            ?: return null
        return ToolUsePayload(
            toolName = toolName,
            cardId = Regex("<card-id>\\s*([^<\\s]+)\\s*</card-id>")
                .find(content)
                ?.groupValues
                ?.getOrNull(1)
                ?.trim(),
            message = Regex("<message>\\s*([\\s\\S]*?)\\s*</message>")
                .find(content)
                ?.groupValues
                ?.getOrNull(1)
                ?.trim(),
            title = Regex("<title>\\s*([\\s\\S]*?)\\s*</title>")
                .find(content)
                ?.groupValues
                ?.getOrNull(1)
                ?.trim(),
            items = Regex("<item>\\s*([\\s\\S]*?)\\s*</item>")
                .findAll(content)
                .mapNotNull { it.groupValues.getOrNull(1)?.trim()?.takeIf(String::isNotBlank) }
                .toList()
        )
    }

    fun buildTodoCardFromToolUse(toolUsePayload: ToolUsePayload): Message.TodoCard? {
        if (toolUsePayload.toolName != "create-todo" || toolUsePayload.items.isEmpty()) {
            return null
        }
        val title = toolUsePayload.title?.takeIf { it.isNotBlank() } ?: "待办"
        // Each item's second and third arguments are tool_create_todo_ followed by its position.
        // Three items therefore get tool_create_todo_0, tool_create_todo_1 and tool_create_todo_2,
        // and these ids repeat across messages.
        return Message.TodoCard(
            busResponse = null,
            title = title,
            details = toolUsePayload.message ?: title,
            items = toolUsePayload.items.mapIndexed { index, item ->
                TodoItem(
                    "",
                    "tool_create_todo_$index",
                    "tool_create_todo_$index",
                    item,
                    false,
                    null
                )
            }
        )
    }

    /**
     * Adds at most one message for a fetched card, chosen by cardVo.type. A card whose chosen text
     * is blank adds nothing.
     */
    private fun appendCardVoMessage(
        result: MutableList<Message>,
        cardVo: CardVo
    ) {
        when (cardVo.type) {
            "todo" -> {
                val todoItems = buildTodoItemsFromCardVo(cardVo)
                val todoText = cardVo.payload.info.digest
                    ?: todoItems.firstOrNull()?.text
                    ?: cardVo.title.orEmpty()
                result.add(
                    Message.TodoCard(
                        title = cardVo.title ?: cardVo.payload.info.digest.orEmpty(),
                        details = todoText,
                        items = todoItems,
                        busResponse = CardResult(
                            card_id = cardVo.card_id,
                            payload = CardPayload(
                                title = cardVo.title.orEmpty(),
                                markdown = cardVo.payload.markdown.orEmpty(),
                                summary = cardVo.payload.info.summary,
                                items = todoItems,
                                actionItems = cardVo.payload.info.actionItems
                            ),
                            user_id = cardVo.user_id,
                            metadata = CardMetadata(source = "history_tool_use"),
                            card_type = cardVo.type ?: "todo",
                            title = cardVo.title.orEmpty()
                        )
                    )
                )
            }
            "transcript" -> {
                // The first non-null value wins even when it is blank. A blank summary therefore
                // leads to nothing being added, even if the markdown has text.
                val content = cardVo.payload.info.summary
                    ?: cardVo.payload.markdown
                    ?: cardVo.payload.info.digest
                    ?: ""
                if (content.isNotBlank()) {
                    result.add(
                        Message.NoteCard(
                            null,
                            title = cardVo.title.orEmpty(),
                            content = content
                        )
                    )
                }
            }
            "note" -> {
                // A note prefers non-blank markdown, then the summary, then the digest.
                val content = cardVo.payload.markdown?.takeIf { it.isNotBlank() }
                    ?: cardVo.payload.info.summary
                    ?: cardVo.payload.info.digest
                    ?: ""
                if (content.isNotBlank()) {
                    result.add(
                        Message.NoteCard(
                            null,
                            title = cardVo.title.orEmpty(),
                            content = content
                        )
                    )
                }
            }
            else -> {
                // Any other type, including a null one, uses the digest first, then the summary,
                // then the markdown.
                val fallbackText = cardVo.payload.info.digest
                    ?: cardVo.payload.info.summary
                    ?: cardVo.payload.markdown
                    ?: ""
                if (fallbackText.isNotBlank()) {
                    result.add(
                        Message.NoteCard(
                            null,
                            title = cardVo.title.orEmpty(),
                            content = fallbackText
                        )
                    )
                }
            }
        }
    }

    /**
     * The done list holds positions in the flattened list of extracted texts. For example, the raw
     * items ["<item>a</item><item>b</item>", "c"] with done [1] give a not done, b done and c not
     * done.
     */
    private fun buildTodoItemsFromCardVo(cardVo: CardVo): List<TodoItem> {
        val todoTexts = extractTodoTexts(cardVo.payload.info.items.orEmpty())
        if (todoTexts.isEmpty()) return emptyList()
        val doneSet = cardVo.payload.info.done.orEmpty().toSet()
        // The fifth argument records whether this position appears in the done set. The ids follow
        // the pattern tool_<card_id>_<index>.
        return todoTexts.mapIndexed { index, text ->
            TodoItem(
                cardVo.card_id,
                "tool_${cardVo.card_id}_$index",
                "tool_${cardVo.card_id}_$index",
                text,
                doneSet.contains(index),
                null
            )
        }
    }

    /**
     * Returns null for null or blank input, and also when stripping leaves only whitespace, so
     * callers can test the result with isNullOrBlank.
     */
    private fun extractPlainTextWithoutToolUse(text: String?): String? {
        if (text.isNullOrBlank()) return null
        val withoutToolUse = stripToolUseSegments(text).trim()
        return withoutToolUse.takeIf { it.isNotBlank() }
    }

    /**
     * Delegates to ToolUseStripper so that tests in the module can use the same stripping that
     * processMessages applies.
     */
    internal fun stripToolUseSegments(text: String): String {
        return ToolUseStripper.stripAll(text)
    }

    private fun extractTodoTexts(rawItems: List<String>): List<String> {
        // This accepts both the <:item> and the <item> tag forms. The first alternative fills
        // group 1 and the second fills group 2.
        val itemRegex = Regex("<:item>\\s*([\\s\\S]*?)\\s*</:item>|<item>\\s*([\\s\\S]*?)\\s*</item>")
        return buildList {
            rawItems.forEach { rawItem ->
                val matches = itemRegex.findAll(rawItem).toList()
                if (matches.isNotEmpty()) {
                    matches.forEach { match ->
                        // An unmatched alternative yields an empty group value
                        val text = match.groupValues.getOrNull(1)
                            ?.takeIf { it.isNotBlank() }
                            ?: match.groupValues.getOrNull(2)
                            ?.takeIf { it.isNotBlank() }
                            .orEmpty()
                        if (text.isNotBlank()) add(text.trim())
                    }
                } else {
                    // Untagged or unclosed entries keep their whole text with any stray tags
                    // removed. For example, "<item>buy milk" becomes "buy milk".
                    val text = rawItem
                        .replace("<:item>", "")
                        .replace("</:item>", "")
                        .replace("<item>", "")
                        .replace("</item>", "")
                        .trim()
                    if (text.isNotBlank()) add(text)
                }
            }
        }
    }

}
