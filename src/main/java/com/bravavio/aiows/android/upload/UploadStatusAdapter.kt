/*
 * Binds a fixed list of upload tasks into RecyclerView rows showing file name, status, card, type,
 * size, retry count, timestamps and failure reason. Discard and retry buttons appear per row based
 * on the id sets and the task's status, and they pass the bound task to the callbacks given at
 * construction. Each bind sets both the shown and the hidden state of every optional view, because
 * view holders are reused for other rows.
 */
package com.bravavio.aiows.android.upload

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.feedback.FailureFeedback
import com.bravavio.aiows.android.databinding.ItemUploadStatusBinding
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class UploadStatusAdapter(
    private val tasks: List<UploadTaskEntity>,
    private val discardableTaskIds: Set<String> = emptySet(),
    private val retainedTaskIds: Set<String> = emptySet(),
    private val onDiscard: ((UploadTaskEntity) -> Unit)? = null,
    private val onRetry: (UploadTaskEntity) -> Unit
) : RecyclerView.Adapter<UploadStatusAdapter.TaskViewHolder>() {
    class TaskViewHolder(val binding: ItemUploadStatusBinding) :
        RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskViewHolder =
        TaskViewHolder(
            ItemUploadStatusBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )

    override fun onBindViewHolder(holder: TaskViewHolder, position: Int) {
        val task = tasks[position]
        val context = holder.binding.root.context

        /**
         * The File name of an empty path is empty, so such a task shows its taskId instead.
         */
        holder.binding.tvFileName.text = File(task.localFilePath).name.ifEmpty { task.taskId }
        /**
         * Only AWAITING_REVIEW gets a localized title; every other status shows its raw constant,
         * e.g. "UPLOADING".
         */
        holder.binding.tvStatus.text = if (task.status == UploadStatus.AWAITING_REVIEW) {
            context.getString(R.string.long_recording_title)
        } else {
            task.status
        }
        holder.binding.tvStatus.setTextColor(statusColor(task.status))
        holder.binding.tvCard.text = context.getString(
            R.string.upload_status_card,
            task.cardId.ifEmpty { "-" }
        )
        holder.binding.tvMeta.text = context.getString(
            R.string.upload_status_meta_fmt,
            context.getString(R.string.upload_status_type, task.uploadType),
            context.getString(R.string.upload_status_size, UploadStatusFormatter.formatBytes(task.fileSizeBytes)),
            context.getString(R.string.upload_status_retry_count, task.retryCount)
        )
        holder.binding.tvTime.text = context.getString(
            R.string.upload_status_time_fmt,
            context.getString(R.string.upload_status_created, formatTime(task.createdAt)),
            context.getString(R.string.upload_status_updated, formatTime(task.updatedAt))
        )
        /**
         * The button shows only when a discard callback exists and the task id is listed. The
         * listener is set either way but does nothing when onDiscard is null.
         */
        holder.binding.btnDiscard.isVisible =
            onDiscard != null && discardableTaskIds.contains(task.taskId)
        holder.binding.btnDiscard.setOnClickListener { onDiscard?.invoke(task) }
        holder.binding.tvDiscardRetained.isVisible = retainedTaskIds.contains(task.taskId)

        val reason = task.failureReason
        /**
         * Both null and "" hide the reason row; the else branch hides it again on recycled
         * holders.
         */
        if (!reason.isNullOrEmpty()) {
            holder.binding.tvFailureReason.isVisible = true
            holder.binding.tvFailureReason.text =
                context.getString(R.string.upload_status_reason, reason)
        } else {
            holder.binding.tvFailureReason.isVisible = false
        }

        /**
         * The cast requires the retry button's parent to be a ViewGroup.
         */
        val feedbackTokenParent = holder.binding.btnRetry.parent as ViewGroup
        /**
         * The key is non-null only for FAILED tasks and joins taskId with updatedAt: task t1
         * updated at 42 gives "t1:42", so a later failure of the same task yields a new key.
         */
        FailureFeedback.bind(
            host = feedbackTokenParent,
            key = if (task.status == UploadStatus.FAILED) {
                "${task.taskId}:${task.updatedAt}"
            } else {
                null
            },
            page = "recording-uploads",
            stage = "upload",
            errorCode = "upload",
            operation = "upload_failed",
            taskId = task.taskId,
            occurredAtMs = task.updatedAt
        )
        if (task.status == UploadStatus.FAILED) {
            holder.binding.btnRetry.isVisible = true
            // Clearing the listener in the else branch keeps a recycled row from retrying the
            // FAILED task it showed before.
            holder.binding.btnRetry.setOnClickListener { onRetry(task) }
        } else {
            holder.binding.btnRetry.isVisible = false
            holder.binding.btnRetry.setOnClickListener(null)
        }
    }

    override fun getItemCount(): Int = tasks.size

    /**
     * Uses three fixed colors: one for UPLOADED, one for FAILED, and a shared one for every other
     * status.
     */
    private fun statusColor(status: String): Int = when (status) {
        UploadStatus.UPLOADED -> Color.parseColor("#34C759")
        UploadStatus.FAILED -> Color.parseColor("#FF3B30")
        else -> Color.parseColor("#FF9500")
    }

    /**
     * Formats in the device's default time zone, and builds a new formatter on each call.
     */
    private fun formatTime(epochMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(epochMs))
}
