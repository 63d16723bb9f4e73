/*
 * Turns a batch cloud operation and its items into localized display strings, reading every phrase
 * from the Context's string resources. title and summary describe the whole operation, while
 * itemTitle, itemStatus and itemLocation each render one part of a single item, and item joins
 * them into two lines. Raw action, entityType, status and currentState values are matched
 * literally, and any value not listed falls to a default resource.
 */
package com.bravavio.aiows.android.home.multiselect

import android.content.Context
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.bean.CloudBatchItem
import com.bravavio.aiows.android.common.network.bean.CloudBatchOperation

internal class CloudBatchCopy(private val context: Context) {
    fun title(operation: CloudBatchOperation): String {
        // Any action other than trash or restore, including an unexpected one, is worded as purge.
        val action = when (operation.action) {
            "trash" -> context.getString(R.string.cloud_batch_action_trash)
            "restore" -> context.getString(R.string.cloud_batch_action_restore)
            else -> context.getString(R.string.cloud_batch_action_purge)
        }
        // Only entityType "chat_session" is worded as chats, and every other type is worded as
        // recordings.
        val object_ = if (operation.entityType == "chat_session") {
            context.getString(R.string.cloud_batch_chats)
        } else {
            context.getString(R.string.cloud_batch_recordings)
        }
        return context.getString(R.string.cloud_batch_compact_title, action, object_)
    }

    fun summary(operation: CloudBatchOperation): String {
        val parts = mutableListOf<String>()
        // Progress appears only while unfinished. With serverCount 10, pending 3 and in_flight 2,
        // the processed figure is 5 of 10. A missing counts map or key counts as zero.
        if (!operation.finished) {
            val active = (operation.counts?.get("pending") ?: 0) + (operation.counts?.get("in_flight") ?: 0)
            parts += context.getString(
                R.string.cloud_batch_processed,
                operation.serverCount - active,
                operation.serverCount,
            )
        }
        // Nonzero outcome counts follow in this fixed order, and zero counts are left out.
        listOf(
            "succeeded" to R.string.cloud_batch_count_succeeded,
            "failed" to R.string.cloud_batch_count_failed,
            "skipped" to R.string.cloud_batch_count_skipped,
            "unknown" to R.string.cloud_batch_count_unknown,
        ).forEach { (key, resource) ->
            val count = operation.counts?.get(key) ?: 0
            if (count > 0) parts += context.getString(resource, count)
        }
        // This is the fallback for a finished operation with no nonzero outcome counts, so the
        // summary is never empty.
        if (parts.isEmpty()) parts += context.getString(R.string.cloud_batch_total, operation.serverCount)
        return parts.joinToString(" · ")
    }

    fun itemTitle(item: CloudBatchItem, operation: CloudBatchOperation): String {
        val resource = if (operation.entityType == "chat_session") {
            R.string.cloud_batch_chat_position
        } else {
            R.string.cloud_batch_recording_position
        }
        // position is zero-based, so position 0 displays as 1.
        return context.getString(resource, item.position + 1)
    }

    fun itemStatus(item: CloudBatchItem): String = context.getString(
        when (item.status) {
            "succeeded" -> R.string.cloud_batch_item_succeeded
            "failed" -> R.string.cloud_batch_item_failed
            "skipped" -> R.string.cloud_batch_item_skipped
            "in_flight" -> R.string.cloud_batch_item_in_flight
            "pending" -> R.string.cloud_batch_item_pending
            else -> R.string.cloud_batch_item_unknown
        }
    )

    fun itemLocation(item: CloudBatchItem, operation: CloudBatchOperation): String {
        val location = when (item.currentState) {
            "active" -> if (operation.entityType == "chat_session") {
                R.string.cloud_batch_location_chats
            } else {
                R.string.cloud_batch_location_recordings
            }
            "trashed" -> R.string.cloud_batch_location_trash
            "absent" -> R.string.cloud_batch_location_absent
            else -> R.string.cloud_batch_location_unavailable
        }
        val segments = mutableListOf(context.getString(location))
        // The conflict note is added only for an item still in trash whose code is one of the two
        // restore-conflict codes. It goes on its own line below the location.
        if (item.currentState == "trashed" && item.code in setOf("restore-conflict", "cards/restore-conflict")) {
            segments += context.getString(R.string.trash_err_restore_conflict)
        }
        return segments.joinToString("\n")
    }

    /**
     * The first line is the title, and the second joins status and location with a dot. A conflict
     * note from itemLocation adds a third line.
     */
    fun item(item: CloudBatchItem, operation: CloudBatchOperation): String =
        listOf(itemTitle(item, operation), "${itemStatus(item)} · ${itemLocation(item, operation)}")
            .joinToString("\n")
}
