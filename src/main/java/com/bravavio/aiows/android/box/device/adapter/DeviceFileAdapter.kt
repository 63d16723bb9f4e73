/*
 * Turns a flat list of directory headers and file rows into one card per directory, each card
 * holding a nested list of its files. The outer adapter keeps the sections plus the import-task
 * state and the read-only flags. On every bind it passes them to the directory holder, which hands
 * them to its child adapter, and each file holder then decides its badge, checkbox and trailing
 * button. A directory that flips between expanded and collapsed while staying bound to the same
 * holder animates its height, alpha and chevron with springs; any other rebind snaps to the final
 * state. Every public setter ends in a full notifyDataSetChanged, so there is no diffing and
 * animation choices depend on state remembered inside each holder.
 */
package com.bravavio.aiows.android.box.device.adapter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.format.Formatter
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.FloatValueHolder
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.device.DeviceFileCloudAudioState
import com.bravavio.aiows.android.box.device.DeviceFileDirectoryRow
import com.bravavio.aiows.android.box.device.DeviceFileGroupSelectionAction
import com.bravavio.aiows.android.box.device.DeviceFileGroupSelectionState
import com.bravavio.aiows.android.box.device.DeviceFileListItem
import com.bravavio.aiows.android.box.device.DeviceFileManagerLogic
import com.bravavio.aiows.android.box.device.DeviceFileRow
import com.bravavio.aiows.android.box.device.DeviceFileSyncState
import com.bravavio.aiows.android.box.filesync.DeviceFileDirectoryScanPlanner
import com.bravavio.aiows.android.box.filesync.DeviceManualImportJournalPolicy
import com.bravavio.aiows.android.box.filesync.ImportFileState
import com.bravavio.aiows.android.box.filesync.ImportTask
import com.bravavio.aiows.android.box.filesync.Mr20SessionFile
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.utils.DateFormatter
import com.bravavio.aiows.android.common.utils.LocalizedDateTemplates
import com.bravavio.aiows.android.databinding.ItemDeviceFileBinding
import com.bravavio.aiows.android.databinding.ItemDeviceFileDirectoryBinding
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import kotlin.math.roundToInt

/**
 * The four callbacks are passed unchanged to each directory holder, and onToggle and onMore go on
 * to every file holder. onMore and onGroupSelection default to no-ops.
 */
internal class DeviceFileAdapter(
    private val onDirectoryClick: (DeviceFileDirectoryRow) -> Unit,
    private val onToggle: (DeviceFileRow) -> Unit,
    private val onMore: (DeviceFileRow) -> Unit = {},
    private val onGroupSelection: (DeviceFileDirectoryRow, DeviceFileGroupSelectionAction) -> Unit = { _, _ -> },
) : RecyclerView.Adapter<DeviceFileAdapter.DirectoryViewHolder>() {

    // One header paired with the file rows that followed it in the submitted list; a header with
    // no files still forms a section with an empty list.
    private data class DirectorySection(
        val row: DeviceFileDirectoryRow,
        val files: List<DeviceFileRow>,
    )

    private var sections: List<DirectorySection> = emptyList()
    // Keyed by the same string as DeviceFileRow.selectionKey. It is empty whenever no import task
    // is set, so every file row then gets a null task state.
    private var activeTaskFileStates: Map<String, ImportFileState> = emptyMap()
    // While true, onBindViewHolder turns off read actions and date selection for all directories.
    private var hasImportTask = false
    // OR-ed with connectionReadOnly in onBindViewHolder; setImportTask resets it to false.
    private var taskReadOnly = false
    private var connectionReadOnly = false

    // Rebuilds all sections and rebinds every holder. Whether a directory animates is decided
    // later in bind, by comparing the row with the directory and expansion that holder last
    // showed.
    fun submitItems(newItems: List<DeviceFileListItem>) {
        sections = newItems.toDirectorySections()
        notifyDataSetChanged()
    }

    // Example: a task file with dir "A", name "rec.mp3" and state WAITING gives the entry "A/rec"
    // to WAITING. Files that the policy marks as fresh automatic-queue files are left out, so
    // their rows show no task state. If two files map to the same key, associate keeps the later
    // one.
    fun setImportTask(task: ImportTask?) {
        taskReadOnly = false
        hasImportTask = task != null
        // Keyed by "<dir>/<name without .mp3>" to match DeviceFileRow.selectionKey
        activeTaskFileStates = if (task != null) {
            task.files
                .filterNot { DeviceManualImportJournalPolicy.isFreshAutomaticQueueFile(task, it) }
                .associate { "${it.dir}/${it.name.removeSuffix(".mp3")}" to it.state }
        } else {
            emptyMap()
        }
        notifyDataSetChanged()
    }

    // Returning early when the value is unchanged avoids a needless full rebind, which would also
    // reset any running expansion animations.
    fun setConnectionReadOnly(readOnly: Boolean) {
        if (connectionReadOnly == readOnly) return
        connectionReadOnly = readOnly
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DirectoryViewHolder {
        val binding = ItemDeviceFileDirectoryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return DirectoryViewHolder(binding, onDirectoryClick, onToggle, onMore, onGroupSelection)
    }

    // A directory is read-only if either flag is set. Having any import task disables read actions
    // and date selection, independently of the read-only flags.
    override fun onBindViewHolder(holder: DirectoryViewHolder, position: Int) {
        val section = sections[position]
        holder.bind(
            section.row,
            section.files,
            activeTaskFileStates,
            taskReadOnly || connectionReadOnly,
            allowReadActions = !hasImportTask,
            allowsDateSelection = !hasImportTask,
        )
    }

    override fun getItemCount(): Int = sections.size

    // Each holder owns its own child adapter and remembers boundDirectory and expanded. A rebind
    // of the same directory with a changed expansion counts as a toggle and animates; a recycle to
    // a different directory snaps.
    internal class DirectoryViewHolder(
        private val binding: ItemDeviceFileDirectoryBinding,
        private val onDirectoryClick: (DeviceFileDirectoryRow) -> Unit,
        onToggle: (DeviceFileRow) -> Unit,
        onMore: (DeviceFileRow) -> Unit,
        private val onGroupSelection: (DeviceFileDirectoryRow, DeviceFileGroupSelectionAction) -> Unit,
    ) : RecyclerView.ViewHolder(binding.root) {

        private val fileAdapter = DeviceFileChildAdapter(onToggle, onMore)
        private var boundDirectory: String? = null
        private var expanded = false
        /**
         * Holds the height spring while it runs and is null otherwise. expansionVelocity keeps the
         * last reported speed, so a reversal in mid-flight starts at the current velocity instead
         * of from rest.
         */
        private var expansionSpring: SpringAnimation? = null
        private var expansionVelocity = 0f
        /**
         * Animates the chevron's rotation property directly, using the same spring settings as the
         * height animation.
         */
        private val chevronSpring = SpringAnimation(
            binding.directoryChevron,
            DynamicAnimation.ROTATION,
        ).apply { spring = createSpring(0f) }

        /**
         * The item animator is null, so the child list's full notify calls rebind rows without
         * item change animations. The inset divider is added only if the drawable resolves.
         */
        init {
            binding.directoryFileRecyclerView.apply {
                layoutManager = LinearLayoutManager(binding.root.context)
                adapter = fileAdapter
                itemAnimator = null
            }
            ContextCompat.getDrawable(binding.root.context, R.drawable.divider_device_file)
                ?.let { divider ->
                    binding.directoryFileRecyclerView.addItemDecoration(
                        InsetDividerDecoration(
                            divider,
                            binding.root.context.dp(FILE_DIVIDER_INSET_DP),
                        ),
                    )
                }
        }

        internal fun bind(
            row: DeviceFileDirectoryRow,
            files: List<DeviceFileRow>,
            taskFileStates: Map<String, ImportFileState>,
            readOnly: Boolean,
            allowReadActions: Boolean = true,
            allowsDateSelection: Boolean = true,
        ) {
            val context = binding.root.context
            // A directory is drawn expanded only once its files are loaded. Example: expanded=true
            // with loaded=false renders collapsed, with the chevron visible unless it is loading.
            val renderExpanded = row.expanded && row.loaded
            // Needs a previous bind of the same dir whose expansion differs; a first bind or a
            // recycled holder never animates.
            val animate = boundDirectory == row.dir && expanded != renderExpanded
            binding.directoryName.text = context.directoryDisplayName(row)
            binding.directoryName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            // Priority: loading, then failed, then the file count, then the load hint. A loaded
            // directory with no count shows blank text.
            binding.directoryStatus.text = when {
                row.loading -> context.getString(R.string.device_file_directory_loading)
                row.failed -> context.getString(R.string.device_file_directory_failed_retry)
                row.fileCount != null -> row.fileCount.toString()
                !row.loaded -> context.getString(R.string.device_file_directory_click_to_load)
                else -> ""
            }
            binding.directoryStatus.setTextColor(
                ContextCompat.getColor(context, if (row.failed) R.color.fig_import_tint_amber else R.color.color_text2),
            )
            // The expanded header is shorter (48 dp) than the collapsed one (58 dp), converted
            // with the screen density.
            binding.directoryRoot.layoutParams = binding.directoryRoot.layoutParams.apply {
                height = context.dp(if (renderExpanded) EXPANDED_HEADER_DP else COLLAPSED_HEADER_DP)
            }
            binding.directoryProgress.isVisible = row.loading
            binding.directoryChevron.isVisible = !row.loading && !renderExpanded
            binding.directoryChevron.setImageResource(R.drawable.icon_chevron_right_muted)
            // Example: selectionComplete=true with selectableCount=0 disables the controls; while
            // selection is not complete they stay enabled even if the count is 0. A busy selection
            // or read-only mode always disables them.
            val selectable = allowsDateSelection && !readOnly && !row.selectionBusy &&
                (!row.selectionComplete || row.selectableCount > 0)
            binding.directorySelection.isVisible = !readOnly
            // The clear button appears only when at least part of the directory is selected; its
            // click sends CLEAR, while the main control sends TOGGLE.
            binding.directoryInvert.isVisible = !readOnly && row.selectionState != DeviceFileGroupSelectionState.NONE
            binding.directorySelection.isEnabled = selectable
            binding.directoryInvert.isEnabled = selectable
            binding.directorySelection.isSelected = row.selectionState == DeviceFileGroupSelectionState.ALL
            binding.directorySelection.isActivated = row.selectionState == DeviceFileGroupSelectionState.PARTIAL
            binding.directorySelection.contentDescription =
                context.getString(R.string.device_file_select_date, context.directoryDisplayName(row))
            val selectionStateDescription = when (row.selectionState) {
                DeviceFileGroupSelectionState.NONE -> R.string.device_file_group_not_selected
                DeviceFileGroupSelectionState.PARTIAL -> R.string.device_file_group_partially_selected
                DeviceFileGroupSelectionState.ALL -> R.string.device_file_group_selected
            }
            ViewCompat.setStateDescription(
                binding.directorySelection,
                context.getString(selectionStateDescription),
            )
            // A new delegate is set on each bind and captures this row, so accessibility reports
            // the control as checked only in the ALL state.
            ViewCompat.setAccessibilityDelegate(
                binding.directorySelection,
                object : AccessibilityDelegateCompat() {
                    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                        super.onInitializeAccessibilityNodeInfo(host, info)
                        info.isCheckable = true
                        info.isChecked = row.selectionState == DeviceFileGroupSelectionState.ALL
                    }
                },
            )
            binding.directorySelection.setOnClickListener {
                onGroupSelection(row, DeviceFileGroupSelectionAction.TOGGLE)
            }
            binding.directoryInvert.setOnClickListener {
                onGroupSelection(row, DeviceFileGroupSelectionAction.CLEAR)
            }
            // While a group selection is busy, the header ignores clicks and every child row is
            // forced read-only.
            binding.directoryRoot.isEnabled = !row.selectionBusy
            // Projection values are stored before the list is submitted below, so rows rebound by
            // that submit already see them.
            fileAdapter.setTaskProjection(
                taskFileStates,
                readOnly = readOnly || row.selectionBusy,
                allowReadActions = allowReadActions,
            )
            // Three cases: animate a fresh toggle; let a spring already heading to the same state
            // keep running, only refreshing rows when expanding; otherwise snap straight to the
            // final state.
            when {
                animate -> animateFileList(renderExpanded, files)
                expansionSpring?.isRunning == true &&
                    boundDirectory == row.dir &&
                    expanded == renderExpanded -> {
                    if (renderExpanded) fileAdapter.submitRows(files)
                }
                else -> showFileListImmediately(renderExpanded, files)
            }
            // 90 degrees when expanded and 0 when collapsed. The spring is used only when
            // animating; otherwise any chevron motion is cancelled and the angle is set directly.
            val targetRotation = if (renderExpanded) 90f else 0f
            if (animate) chevronSpring.animateToFinalPosition(targetRotation)
            else {
                chevronSpring.cancel()
                binding.directoryChevron.rotation = targetRotation
            }
            // Stored last, because the animate check above must compare against the previous
            // bind's values.
            boundDirectory = row.dir
            expanded = renderExpanded
            binding.directoryRoot.setOnClickListener { onDirectoryClick(row) }
        }

        /**
         * When expanding, the rows are submitted first and the list is measured at the container's
         * exact width with unbounded height to find the target height. When collapsing, the
         * animation starts from the current height and the rows stay until it ends.
         */
        private fun animateFileList(expand: Boolean, files: List<DeviceFileRow>) {
            // Cancelling here runs the old spring's end listener with canceled=true. That listener
            // clears expansionSpring but keeps expansionVelocity for the new spring.
            expansionSpring?.cancel()
            val recycler = binding.directoryFileRecyclerView
            val start = if (expand) 0 else recycler.height
            val startAlpha = if (expand) 0f else recycler.alpha
            val end: Int
            val endAlpha: Float
            if (expand) {
                fileAdapter.submitRows(files)
                recycler.isVisible = true
                recycler.alpha = 0f
                recycler.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                val widthSpec = View.MeasureSpec.makeMeasureSpec(
                    binding.directoryContainer.width,
                    View.MeasureSpec.EXACTLY,
                )
                val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                recycler.measure(widthSpec, heightSpec)
                end = recycler.measuredHeight
                endAlpha = 1f
            } else {
                end = 0
                endAlpha = 0f
            }
            // Falls back to an instant change when there is no distance to cover, e.g. collapsing
            // a list that already has zero height.
            if (start == end || end < 0) {
                showFileListImmediately(expand, files)
                return
            }
            recycler.layoutParams.height = start
            val animation = SpringAnimation(FloatValueHolder(start.toFloat()))
            expansionSpring = animation
            animation.apply {
                spring = createSpring(end.toFloat())
                // Continues from the previous spring's last velocity, or from 0 after an end or a
                // snap.
                setStartVelocity(expansionVelocity)
                addUpdateListener { _, value, velocity ->
                    expansionVelocity = velocity
                    // Height is clamped at 0 in case the spring overshoots below zero.
                    recycler.layoutParams.height = value.roundToInt().coerceAtLeast(0)
                    // Alpha follows the height progress. Example: expanding from 0 to 300 px, a
                    // value of 150 gives progress 0.5 and alpha 0.5.
                    recycler.alpha = startAlpha + (endAlpha - startAlpha) * if (start == end) 1f else {
                        ((value - start) / (end - start)).coerceIn(0f, 1f)
                    }
                    recycler.requestLayout()
                }
                // The identity check ignores callbacks from springs that were replaced. A
                // cancelled spring only clears the field, because the code that cancelled it has
                // already set up the new state.
                addEndListener { finished, canceled, _, _ ->
                    if (expansionSpring !== finished) return@addEndListener
                    expansionSpring = null
                    if (canceled) return@addEndListener
                    expansionVelocity = 0f
                    // After a normal end, the list goes back to wrap_content so later row changes
                    // resize it. A collapse hides the list and drops its rows.
                    recycler.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    recycler.alpha = 1f
                    recycler.isVisible = expand
                    if (!expand) {
                        fileAdapter.submitRows(emptyList())
                    }
                }
                this.start()
            }
        }

        /**
         * Cancels any running spring and clears the stored velocity, so the next animation starts
         * from rest; a collapsed list holds no rows.
         */
        private fun showFileListImmediately(expand: Boolean, files: List<DeviceFileRow>) {
            expansionSpring?.cancel()
            expansionSpring = null
            expansionVelocity = 0f
            binding.directoryFileRecyclerView.layoutParams.height =
                ViewGroup.LayoutParams.WRAP_CONTENT
            binding.directoryFileRecyclerView.alpha = 1f
            binding.directoryFileRecyclerView.isVisible = expand
            fileAdapter.submitRows(if (expand) files else emptyList())
        }
    }

    // Holds the file rows of one directory; its rows are empty whenever the directory is
    // collapsed.
    private class DeviceFileChildAdapter(
        private val onToggle: (DeviceFileRow) -> Unit,
        private val onMore: (DeviceFileRow) -> Unit,
    ) : RecyclerView.Adapter<FileViewHolder>() {

        private var rows: List<DeviceFileRow> = emptyList()
        private var taskFileStates: Map<String, ImportFileState> = emptyMap()
        private var readOnly = false
        private var allowReadActions = true

        /**
         * Only stores the values without notifying; rows pick them up the next time they are
         * bound, for example after submitRows.
         */
        fun setTaskProjection(
            states: Map<String, ImportFileState>,
            readOnly: Boolean,
            allowReadActions: Boolean,
        ) {
            taskFileStates = states
            this.readOnly = readOnly
            this.allowReadActions = allowReadActions
        }

        fun submitRows(newRows: List<DeviceFileRow>) {
            rows = newRows
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
            val binding = ItemDeviceFileBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return FileViewHolder(binding, onToggle, onMore)
        }

        /**
         * The task state is looked up by the row's selectionKey. Imported rows also become
         * read-only whenever read actions are disallowed.
         */
        override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
            rows[position].let { row ->
                holder.bind(
                    row,
                    taskFileStates[row.selectionKey],
                    readOnly || (!allowReadActions && row.syncState == DeviceFileSyncState.IMPORTED),
                    allowReadActions,
                )
            }
        }

        override fun getItemCount(): Int = rows.size
    }

    private class FileViewHolder(
        private val binding: ItemDeviceFileBinding,
        private val onToggle: (DeviceFileRow) -> Unit,
        private val onMore: (DeviceFileRow) -> Unit,
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(
            row: DeviceFileRow,
            taskState: ImportFileState?,
            readOnly: Boolean,
            allowReadActions: Boolean,
        ) {
            val context = binding.root.context
            // Empty recordings ignore any task state, so they always show their sync-state badge
            // and can never be locked by the task.
            val activeTaskState = taskState.takeUnless { row.syncState == DeviceFileSyncState.EMPTY }
            binding.checkbox.isSelected = row.selected
            val session = Mr20SessionFile.parse(row.file.fileName)
            // Uses the explicit part number when present, otherwise the parsed session sequence
            // plus one (sequence 0 gives part 1). It is shown only if the row asks for it.
            val partNumber = row.partNumber ?: session?.sequence?.plus(1)
            val displayPartNumber = partNumber.takeIf { row.showsPartNumber }
            // If the part number came only from parsing the file name, the raw name is shown.
            // Otherwise the formatted recording time is used, falling back to the name when the
            // time cannot be formatted.
            val fallbackName = if (row.partNumber == null && session != null) {
                row.file.fileName
            } else {
                formatRecordingTime(context, row.recordingEpochMs) ?: row.file.fileName
            }
            binding.recordingTime.text = displayPartNumber
                ?.let { context.getString(R.string.long_recording_part, it, fallbackName) }
                ?: fallbackName
            // Shows the duration with a short file size appended when a display size exists,
            // otherwise the duration alone.
            binding.durationText.text = DeviceFileManagerLogic.displaySizeBytes(row)
                ?.let { Formatter.formatShortFileSize(context, it) }
                ?.let { context.getString(R.string.device_file_duration_size, row.durationText, it) }
                ?: row.durationText
            // A deferred recovery with no task state and no deletion label borrows the FAILED
            // colours with "awaiting retry" text.
            val badge = if (row.recoveryDeferred && activeTaskState == null && row.deletionLabelRes == null) {
                badgeStyle(DeviceFileSyncState.FAILED).copy(textRes = R.string.device_file_awaiting_retry)
            } else {
                row.badgeStyle(activeTaskState)
            }
            val sourceBadge = row.sourceBadgeStyle()
            // A deletion label replaces the badge text but keeps the badge's colours and
            // background.
            binding.syncBadge.text = context.getString(row.deletionLabelRes ?: badge.textRes)
            binding.syncBadge.setTextColor(ContextCompat.getColor(context, badge.textColorRes))
            binding.syncBadge.setBackgroundResource(badge.backgroundRes)
            // The row counts as openable from somewhere if a verified phone copy exists, a
            // non-blank cloud card id is set, or the file is already imported.
            val hasDownloadSource = row.phoneCopyVerified ||
                !row.cloudCardId.isNullOrBlank() ||
                row.syncState == DeviceFileSyncState.IMPORTED
            // The source label is suppressed while a deletion label or task state is shown. When
            // there is no source badge its text falls back to the badge text, but it is hidden in
            // that case anyway.
            val showSource = hasDownloadSource && sourceBadge != null &&
                row.deletionLabelRes == null && activeTaskState == null
            binding.recordingSource.text = context.getString(sourceBadge?.textRes ?: badge.textRes)
            binding.recordingSource.isVisible = showSource
            binding.automaticImportPreference.isVisible = row.automaticImportSkipped
            // Because the sync states are the seven listed in badgeStyle, this is true only for
            // IMPORTED, PENDING and SKIPPED.
            val redundantState = row.syncState != DeviceFileSyncState.EMPTY &&
                row.syncState != DeviceFileSyncState.FAILED &&
                row.syncState != DeviceFileSyncState.PROCESSING &&
                row.syncState != DeviceFileSyncState.UPLOADED
            // Hides the badge when it adds nothing. Example: PENDING with a visible source label
            // is hidden; PENDING with no source stays visible; SKIPPED and IMPORTED are hidden
            // even without a source. A deferred recovery, task state or deletion label always
            // keeps the badge.
            binding.syncBadge.isVisible = !(
                !row.recoveryDeferred &&
                    activeTaskState == null &&
                    row.deletionLabelRes == null &&
                    redundantState &&
                    (
                        showSource ||
                            row.syncState == DeviceFileSyncState.SKIPPED ||
                            row.syncState == DeviceFileSyncState.IMPORTED
                    )
            )
            // Used only to choose the trailing icon.
            val isProtected = row.syncState == DeviceFileSyncState.IMPORTED ||
                activeTaskState == ImportFileState.DONE
            // A locked row dims its checkbox; the checkbox is hidden anyway whenever a task state
            // or deletion label is present.
            val locked = row.deletionLabelRes != null ||
                readOnly ||
                activeTaskState == ImportFileState.IMPORTING ||
                activeTaskState == ImportFileState.WAITING
            val checkboxVisible = row.deletionLabelRes == null &&
                !readOnly &&
                activeTaskState == null &&
                row.syncState != DeviceFileSyncState.EMPTY
            // isInvisible keeps the checkbox's space, so row text stays aligned whether or not it
            // is shown.
            binding.checkbox.isInvisible = !checkboxVisible
            binding.checkbox.alpha = if (locked) LOCKED_ALPHA else 1f
            binding.checkbox.isEnabled = checkboxVisible
            // Opening needs read actions, a download source, no deletion label and no task state.
            val openEnabled = allowReadActions && hasDownloadSource &&
                row.deletionLabelRes == null && activeTaskState == null
            // The trailing button stays visible for unlocked rows, and for locked rows only if
            // they can be opened. Its icon is a chevron for protected or openable rows and a more
            // icon otherwise.
            val moreVisible = !locked || openEnabled
            binding.rowMore.isVisible = moreVisible
            binding.rowMore.setImageResource(
                if (isProtected || openEnabled) R.drawable.icon_chevron_right_muted
                else R.drawable.ic_fig_row_more,
            )
            // A row tap toggles selection when the checkbox is shown, otherwise falls back to the
            // more action, and does nothing when neither is available.
            val onRowClick = {
                if (checkboxVisible) onToggle(row)
                else if (moreVisible) onMore(row)
            }
            binding.root.setOnClickListener { onRowClick() }
            binding.rowRoot.setOnClickListener { onRowClick() }
            binding.checkbox.setOnClickListener { if (checkboxVisible) onToggle(row) }
            // This button calls onMore without checking moreVisible; it relies on being hidden
            // when it should not act.
            binding.rowMore.setOnClickListener { onMore(row) }
        }

        private data class BadgeStyle(val textRes: Int, val textColorRes: Int, val backgroundRes: Int)

        /**
         * Task states IMPORTING, WAITING and DONE override the badge; any other task state, or
         * none, falls back to the row's sync state.
         */
        private fun DeviceFileRow.badgeStyle(taskState: ImportFileState?): BadgeStyle = when (taskState) {
            ImportFileState.IMPORTING -> BadgeStyle(R.string.import_task_file_importing, R.color.device_file_pending_text, R.drawable.bg_device_file_pending_badge)
            ImportFileState.WAITING -> BadgeStyle(R.string.import_task_file_waiting, R.color.device_file_waiting_text, R.drawable.bg_device_file_waiting_badge)
            ImportFileState.DONE -> BadgeStyle(R.string.device_file_imported, R.color.device_file_imported_text, R.drawable.bg_device_file_imported_badge)
            else -> badgeStyle(syncState)
        }

        /**
         * Order matters: a verified phone copy wins over every cloud state, and a bare cloud card
         * id is used only when no cloud audio state matched.
         */
        private fun DeviceFileRow.sourceBadgeStyle(): BadgeStyle? = when {
            phoneCopyVerified -> BadgeStyle(
                R.string.device_file_phone_saved,
                R.color.device_file_imported_text,
                R.drawable.bg_device_file_imported_badge,
            )
            cloudAudioState == DeviceFileCloudAudioState.AVAILABLE -> BadgeStyle(
                R.string.device_file_cloud_saved,
                R.color.device_file_imported_text,
                R.drawable.bg_device_file_imported_badge,
            )
            cloudAudioState == DeviceFileCloudAudioState.NOT_FOUND -> BadgeStyle(
                R.string.device_file_find_in_recycle_bin,
                R.color.device_file_waiting_text,
                R.drawable.bg_device_file_waiting_badge,
            )
            cloudAudioState == DeviceFileCloudAudioState.UNAVAILABLE -> BadgeStyle(
                R.string.device_file_cloud_unavailable,
                R.color.device_file_waiting_text,
                R.drawable.bg_device_file_waiting_badge,
            )
            cloudCardId != null -> BadgeStyle(
                R.string.device_file_cloud_candidate,
                R.color.device_file_waiting_text,
                R.drawable.bg_device_file_waiting_badge,
            )
            else -> null
        }

        private fun badgeStyle(state: DeviceFileSyncState): BadgeStyle = when (state) {
            DeviceFileSyncState.EMPTY -> BadgeStyle(R.string.device_file_empty_recording, R.color.device_file_waiting_text, R.drawable.bg_device_file_waiting_badge)
            DeviceFileSyncState.IMPORTED -> BadgeStyle(R.string.device_file_imported, R.color.device_file_imported_text, R.drawable.bg_device_file_imported_badge)
            DeviceFileSyncState.PENDING -> BadgeStyle(R.string.device_file_pending, R.color.device_file_pending_text, R.drawable.bg_device_file_pending_badge)
            DeviceFileSyncState.SKIPPED -> BadgeStyle(R.string.device_file_skipped, R.color.device_file_skipped_text, R.drawable.bg_device_file_skipped_badge)
            DeviceFileSyncState.PROCESSING -> BadgeStyle(R.string.device_file_processing, R.color.device_file_processing_text, R.drawable.bg_device_file_processing_badge)
            DeviceFileSyncState.UPLOADED -> BadgeStyle(R.string.device_file_uploaded, R.color.device_file_uploaded_text, R.drawable.bg_device_file_uploaded_badge)
            DeviceFileSyncState.FAILED -> BadgeStyle(R.string.device_file_failed, R.color.device_file_failed_text, R.drawable.bg_device_file_failed_badge)
        }

        /**
         * Returns null when the epoch cannot be normalised to milliseconds. Otherwise it joins a
         * localized year-month-day template and a 24-hour time in the app's effective locale.
         */
        private fun formatRecordingTime(context: Context, epoch: Long?): String? {
            val valueMs = DateFormatter.normalizeEpochToMs(epoch) ?: return null
            val locale = AppLocaleResolver.effectiveLocale()
            val value = Date(valueMs)
            return LocalizedDateTemplates.format(value, "yMMMd", locale) +
                " " + SimpleDateFormat("HH:mm", locale).format(value)
        }
    }

    // Draws dividers only between items, never after the last one, inset by the given amount on
    // both sides.
    private class InsetDividerDecoration(
        private val divider: Drawable,
        private val horizontalInset: Int,
    ) : RecyclerView.ItemDecoration() {
        /**
         * Drawables without an intrinsic height report a negative value, so the height is clamped
         * to at least 1 px.
         */
        private val dividerHeight = divider.intrinsicHeight.coerceAtLeast(1)

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State,
        ) {
            val position = parent.getChildAdapterPosition(view)
            // Example: with 3 items, positions 0 and 1 get bottom space and position 2 gets none.
            if (position != RecyclerView.NO_POSITION && position < (parent.adapter?.itemCount ?: 0) - 1) {
                outRect.bottom = dividerHeight
            }
        }

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            // Paints into the bottom space reserved by getItemOffsets, starting just below each
            // child's bottom margin.
            val itemCount = parent.adapter?.itemCount ?: return
            val left = parent.paddingLeft + horizontalInset
            val right = parent.width - parent.paddingRight - horizontalInset
            for (index in 0 until parent.childCount) {
                val child = parent.getChildAt(index)
                val position = parent.getChildAdapterPosition(child)
                if (position == RecyclerView.NO_POSITION || position >= itemCount - 1) continue
                val params = child.layoutParams as RecyclerView.LayoutParams
                val top = child.bottom + params.bottomMargin
                divider.setBounds(left, top, right, top + dividerHeight)
                divider.draw(canvas)
            }
        }
    }

    companion object {
        private const val LOCKED_ALPHA = 0.35f
        private const val FILE_DIVIDER_INSET_DP = 14
        private const val COLLAPSED_HEADER_DP = 58
        private const val EXPANDED_HEADER_DP = 48

        /**
         * Rounds density-scaled values. Example: at density 2.0, 14 dp becomes 28 px.
         */
        private fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

        /**
         * Low stiffness with no bounce; used by both the chevron rotation and each height
         * animation.
         */
        private fun createSpring(finalPosition: Float): SpringForce =
            SpringForce(finalPosition).apply {
                stiffness = SpringForce.STIFFNESS_LOW
                dampingRatio = SpringForce.DAMPING_RATIO_NO_BOUNCY
            }

        /**
         * A directory whose normalised name parses as a basic ISO date (yyyyMMdd) and falls on
         * today or yesterday in the device's current date gets that label. Every other case,
         * including a parse failure, keeps row.displayName.
         */
        private fun Context.directoryDisplayName(row: DeviceFileDirectoryRow): String {
            val dir = DeviceFileDirectoryScanPlanner.normalizeDateDir(row.dir) ?: return row.displayName
            val date = runCatching {
                LocalDate.parse(dir, DateTimeFormatter.BASIC_ISO_DATE)
            }.getOrNull() ?: return row.displayName
            val today = LocalDate.now()
            return when (date) {
                today -> getString(R.string.today_label)
                today.minusDays(1) -> getString(R.string.yesterday_label)
                else -> row.displayName
            }
        }

        // Groups files under the preceding directory header; files before the first header are dropped.
        private fun List<DeviceFileListItem>.toDirectorySections(): List<DirectorySection> {
            val result = arrayListOf<DirectorySection>()
            var currentDirectory: DeviceFileDirectoryRow? = null
            var files = arrayListOf<DeviceFileRow>()
            // Copies the accumulated files into the section. A header that is followed by no files
            // still gets a section with an empty list.
            fun flush() {
                currentDirectory?.let { result += DirectorySection(it, files.toList()) }
            }
            for (item in this) {
                when (item) {
                    is DeviceFileListItem.Directory -> {
                        flush()
                        currentDirectory = item.row
                        files = arrayListOf()
                    }
                    is DeviceFileListItem.File -> {
                        if (currentDirectory != null) files.add(item.row)
                    }
                }
            }
            // Emits the last directory, since no further header triggers its flush.
            flush()
            return result
        }
    }
}
