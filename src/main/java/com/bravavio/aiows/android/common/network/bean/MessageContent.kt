package com.bravavio.aiows.android.common.network.bean

import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.bravavio.aiows.android.home.aichat.ChatTaskStatusWireAdapter

/**
 * 消息内容
 * text: 文本内容
 * citations: 引用来源列表
 * toolName: 工具名称
 * toolCallId: 工具调用ID
 * card: 卡片
 */
data class MessageContent(
    val text: String? = null,
    /** 任务状态，由 ChatTaskStatusWireAdapter 解析。 */
    @JsonAdapter(ChatTaskStatusWireAdapter::class)
    @SerializedName("task_status")
    val taskStatus: String? = null,
    /** 引用来源列表。 */
    val citations: List<Citation>? = null,
    @SerializedName("web_sources") val webSources: List<WebSource>? = null,
    /** 消息类型 */
    @SerializedName("message_type") val messageType: String? = null,
    /** 发出该消息的任务。 */
    @SerializedName("origin_task") val originTask: String? = null,
    /** 交付阶段。 */
    @SerializedName("delivery_phase") val deliveryPhase: String? = null,
    /** 原因机器码。 */
    @SerializedName(value = "reason_code", alternate = ["reasonCode"])
    val reasonCode: String? = null,
    /** 原因参数。 */
    @SerializedName(value = "reason_params", alternate = ["reasonParams"])
    val reasonParams: JsonElement? = null,
    /** 回答内容。 */
    @SerializedName(value = "answer_content", alternate = ["answerContent"])
    val answerContent: JsonElement? = null,
    val role: String? = null,
    val parts: List<MessagePart>? = null,
    val card: CardResult? = null,
    @SerializedName("tool_name") val toolName: String? = null,
    @SerializedName("tool_call_id") val toolCallId: String? = null
)
