/*
 * Tells DiffUtil how to match and compare two snapshots of the message list. areItemsTheSame first
 * requires the same concrete class, then picks an identity rule per message kind: sent text by
 * client id or text, received text through an ordered ladder of keys, and any other kind by full
 * equality. DiffUtil only calls areContentsTheSame for pairs that matched, and it uses full
 * equality, so a row with the same identity but changed fields is redrawn in place instead of
 * being removed and reinserted.
 */
package com.bravavio.aiows.android.home.view

import androidx.recyclerview.widget.DiffUtil

import com.bravavio.aiows.android.common.network.bean.Message

/**
 * 消息差异计算回调
 */
class MessageDiffCallback(
    private val oldList: List<Message>,
    private val newList: List<Message>
) : DiffUtil.Callback() {
    
    override fun getOldListSize(): Int = oldList.size
    
    override fun getNewListSize(): Int = newList.size
    
    /**
     * The class check runs first, so a SendTextMessage never matches a TextMessage, even when both
     * hold the same text.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldMessage = oldList[oldItemPosition]
        val newMessage = newList[newItemPosition]
        
        return when {
            // 类型不同，肯定不是同一个项目
            oldMessage::class.java != newMessage::class.java -> false
            
            // SendTextMessage 使用 clientMessageId 标识
            oldMessage is Message.SendTextMessage && newMessage is Message.SendTextMessage -> {
                // Both ids must be present; if either is null the text decides, so two pending
                // sends that both say "hi" count as the same item.
                if (oldMessage.clientMessageId != null && newMessage.clientMessageId != null) {
                    oldMessage.clientMessageId == newMessage.clientMessageId
                } else {
                    // 兜底：临时消息用文本内容粗略比较
                    oldMessage.text == newMessage.text
                }
            }
            
            // TextMessage 使用 messageId 或者 sseHistorySeq 标识
            oldMessage is Message.TextMessage && newMessage is Message.TextMessage -> {
                // The branches below are tried in order and the first key present on either row
                // decides, so a row gains a stronger key without ever falling back to a weaker
                // one. The final branch compares execution scope, identity, generation and turn.
                val leftTurn = oldMessage.turn
                val rightTurn = newMessage.turn
                val leftId = oldMessage.messageId
                val rightId = newMessage.messageId
                // If either row carries a retry id, only retry ids decide. For example, retry id
                // "a" against null gives false, whatever the message ids are.
                val teardownOnly = oldMessage.retryClientMessageId != null ||
                    newMessage.retryClientMessageId != null
                if (teardownOnly) {
                    oldMessage.retryClientMessageId != null &&
                        oldMessage.retryClientMessageId == newMessage.retryClientMessageId
                } else when {
                    // Server authority always wins when both rows have one.
                    leftId != null || rightId != null -> leftId != null && leftId == rightId
                    // Local rolling commits have a deterministic durable identity after local sequence assignment.
                    oldMessage.sseHistorySeq != null || newMessage.sseHistorySeq != null -> {
                        // Both sequences must exist and be equal, and the channel ids must also be
                        // equal, where null equals null. Sequence 5 against 5 in different
                        // channels gives false.
                        val left = oldMessage.sseHistorySeq
                        val right = newMessage.sseHistorySeq
                        left != null && right != null && left == right &&
                            oldMessage.executionTicket?.scope?.channelId ==
                            newMessage.executionTicket?.scope?.channelId
                    }
                    // Legacy/local rows remain compatible only when no newer sequence or server id exists.
                    oldMessage.executionTicket == null && newMessage.executionTicket == null -> {
                        // When exactly one row has a turn this is false. When neither has one, the
                        // text decides.
                        if (leftTurn != null && rightTurn != null) leftTurn == rightTurn
                        else leftTurn == null && rightTurn == null && oldMessage.text == newMessage.text
                    }
                    else -> oldMessage.executionTicket?.scope ==
                        newMessage.executionTicket?.scope &&
                        oldMessage.executionTicket?.identity ==
                        newMessage.executionTicket?.identity &&
                        oldMessage.executionTicket?.executionGeneration ==
                        newMessage.executionTicket?.executionGeneration &&
                        leftTurn == rightTurn
                }
            }
            
            // 其他类型使用 equals 比较
            else -> {
                // Here identity is full equality, so any field change in these kinds shows up as a
                // remove plus an insert rather than an in-place update.
                oldMessage == newMessage
            }
        }
    }
    
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldMessage = oldList[oldItemPosition]
        val newMessage = newList[newItemPosition]
        
        // 使用 equals 方法比较全部内容
        return oldMessage == newMessage
    }
}
