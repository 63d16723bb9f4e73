/*
 * Builds the recording share sheet by passing ShareActionsSheet.show a fixed layout: a Back
 * header, a link group with the copy-link and send-to-apps actions, and a second group with
 * copy-transcript, copy-summary and an export action that appears only when onExport is non-null.
 * It keeps no state of its own. ShareActionsSheet dismisses the dialog before it runs any action
 * or onBack, so each callback here runs after the sheet has closed.
 */
package com.bravavio.aiows.android.home.actions

import android.content.Context

import com.bravavio.aiows.android.R

/**
 * 录音分享底部 Sheet 入口辅助：
 *
 * - 链接分组："复制链接" 与 "发送到 App"；
 * - 更多分组：复制转写、复制摘要，以及可选的导出项；调用方传 null 时该项被剔除。
 */
object RecordingShareSheet {

    /**
     * @param onBack 返回上一级菜单
     * @param onCopyLink  复制分享链接
     * @param onSendToApps 发送到其它 App
     * @param onCopyTranscript 复制完整转写
     * @param onCopySummary    复制摘要
     * @param onExport         导出（null 时剔除该项）
     */
    fun show(
        context: Context,
        recordingTitle: String,
        onBack: () -> Unit,
        onCopyLink: () -> Unit,
        onSendToApps: () -> Unit,
        onCopyTranscript: () -> Unit,
        onCopySummary: () -> Unit,
        onExport: (() -> Unit)?
    ) {
        // Cancel stays visible because showCancel is left at its default of true. titleRes is
        // passed explicitly even though it equals the default. The Back header dismisses the sheet
        // and only then calls onBack, so onBack can open a parent menu without this sheet still on
        // screen.
        ShareActionsSheet.show(
            context = context,
            titleRes = R.string.recording_share_title,
            subtitle = recordingTitle,
            header = ShareActionsSheet.HeaderButton.Back(onBack),
            primaryGroup = ShareActionsSheet.Group(
                labelRes = R.string.recording_share_section_link,
                actions = listOf(
                    ShareActionsSheet.Action(
                        R.string.recording_share_copy_link_title,
                        R.string.recording_share_copy_link_subtitle,
                        R.drawable.ic_fig_share_link,
                        onCopyLink
                    ),
                    ShareActionsSheet.Action(
                        R.string.recording_share_send_title,
                        R.string.recording_share_send_subtitle,
                        R.drawable.ic_fig_recording_menu_share,
                        onSendToApps
                    )
                )
            ),
            secondaryGroup = ShareActionsSheet.Group(
                labelRes = R.string.recording_share_section_more,
                actions = listOfNotNull(
                    ShareActionsSheet.Action(
                        R.string.recording_share_copy_transcript_title,
                        R.string.recording_share_copy_transcript_subtitle,
                        R.drawable.ic_fig_note_menu_copy,
                        onCopyTranscript
                    ),
                    ShareActionsSheet.Action(
                        R.string.recording_share_copy_summary_title,
                        R.string.recording_share_copy_summary_subtitle,
                        R.drawable.ic_fig_note_menu_copy,
                        onCopySummary
                    ),
                    onExport?.let {
                        // When onExport is null this expression yields null and listOfNotNull
                        // drops it, leaving two rows in the more group. With a callback the group
                        // has three rows, and only the last row gets no bottom gap in fillGroup.
                        ShareActionsSheet.Action(
                            R.string.recording_share_export_title,
                            R.string.recording_share_export_subtitle,
                            R.drawable.ic_fig_multi_export,
                            it
                        )
                    }
                )
            )
        )
    }
}
