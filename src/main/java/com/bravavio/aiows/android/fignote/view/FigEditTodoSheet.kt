package com.bravavio.aiows.android.fignote.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.SheetFigEditTodoBinding
import com.bravavio.aiows.android.fignote.data.FieldEdit
import com.bravavio.aiows.android.fignote.data.TodoFieldPatch
import com.bravavio.aiows.android.fignote.data.TodoIdHelper
import com.bravavio.aiows.android.fignote.data.TodoPriority
import com.bravavio.aiows.android.fignote.data.TodoSaveResult
import java.time.LocalDate

/**
 * 待办编辑 Sheet
 *
 * 各字段编辑结果汇总为 [TodoFieldPatch]，由 [onSave] 交给调用方执行增量写。
 * assignee / priority 只在传入对应 Arg 时展示。
 * [waitsForSaveResult] = true 时点完保存不立即关闭，按 [onSaveResult] 回传结果处理；
 * false 时提交即关闭。
 */
class FigEditTodoSheet : BottomSheetDialogFragment() {

    companion object {
        const val TAG = "FigEditTodoSheet"

        /** Arguments 键 **/
        private const val ARG_TASK = "task"
        private const val ARG_ASSIGNEE = "assignee"
        private const val ARG_DUE_DATE_RAW = "due_date_raw"
        private const val ARG_PRIORITY = "priority"
        private const val ARG_SHOW_ASSIGNEE = "show_assignee"
        private const val ARG_SHOW_PRIORITY = "show_priority"
        private const val ARG_CREATE_MODE = "create_mode"

        /**
         * Builds an edit sheet. Null strings are stored as given, and the assignee and priority
         * sections stay hidden unless their flags are true. ARG_CREATE_MODE is never written, so
         * createMode is false.
         */
        fun newInstance(
            task: String?,
            assignee: String? = null,
            dueDateRaw: String? = null,
            priority: String? = null,
            showAssignee: Boolean = false,
            showPriority: Boolean = false,
        ): FigEditTodoSheet = FigEditTodoSheet().apply {
            arguments = Bundle().apply {
                putString(ARG_TASK, task)
                putString(ARG_ASSIGNEE, assignee)
                putString(ARG_DUE_DATE_RAW, dueDateRaw)
                putString(ARG_PRIORITY, priority)
                putBoolean(ARG_SHOW_ASSIGNEE, showAssignee)
                putBoolean(ARG_SHOW_PRIORITY, showPriority)
            }
        }

        /** 新建待办 Sheet**/
        fun newForCreate(): FigEditTodoSheet = FigEditTodoSheet().apply {
            // Builds a create sheet. Only the flags are stored, so every original value read in
            // onViewCreated is null, the due switch starts off and no chip is selected.
            arguments = Bundle().apply {
                putBoolean(ARG_CREATE_MODE, true)
                putBoolean(ARG_SHOW_ASSIGNEE, true)
                putBoolean(ARG_SHOW_PRIORITY, true)
            }
        }
    }

    private var _binding: SheetFigEditTodoBinding? = null
    /**
     * Throws outside the window between onCreateView and onDestroyView, so callbacks that can
     * arrive later must check _binding or isAdded first.
     */
    private val binding get() = _binding!!

    // 原始字段快照，构建 TodoFieldPatch 增量
    private var originalTask: String? = null
    private var originalAssignee: String? = null
    private var originalDueDate: LocalDate? = null
    private var originalDueRaw: String? = null
    private var originalPriority: TodoPriority? = null

    private var calendarBinder: FigCalendarBinder? = null
    /**
     * Remembers whether the due switch started on, so the due-date edit can tell turning a date
     * off from never having had one.
     */
    private var initialSwitchOn = false
    /**
     * Current chip choice. Null means no priority, and a null original also starts as no
     * selection.
     */
    private var selectedPriority: TodoPriority? = null

    /** 删除当前待办的回调（null = 不展示删除按钮） **/
    var onDelete: (() -> Unit)? = null

    /** false = 只读：禁用各字段与保存按钮 **/
    var fieldsEditable: Boolean = true

    /** 增量编辑结果回调（非删除路径；删除走 [onDelete]） **/
    var onSave: ((TodoFieldPatch) -> Unit)? = null

    /** true = 编辑保存后按 [onSaveResult] 回传结果关闭 **/
    var waitsForSaveResult: Boolean = false

    private var saveUi: TodoEditorSaveUi? = null
    /**
     * Read from the arguments on each access. It is false when there are no arguments or the key
     * is absent, as with newInstance.
     */
    private val createMode: Boolean get() = arguments?.getBoolean(ARG_CREATE_MODE, false) == true

    override fun getTheme(): Int = R.style.Theme_AIOws_BottomSheet

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        _binding = SheetFigEditTodoBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 无保存回调则直接关闭
        if (onSave == null) {
            dismissAllowingStateLoss()
            return
        }

        (dialog as? BottomSheetDialog)?.behavior?.apply {
            state = BottomSheetBehavior.STATE_EXPANDED
            skipCollapsed = true
        }

        val args = requireArguments()
        originalTask = args.getString(ARG_TASK)
        originalAssignee = args.getString(ARG_ASSIGNEE)
        originalDueRaw = args.getString(ARG_DUE_DATE_RAW)
        originalPriority = TodoPriority.fromRaw(args.getString(ARG_PRIORITY))
        // Can be null even when the raw string is non-blank, if it fails to parse. setupDate
        // relies on that combination to show the raw-value hint.
        originalDueDate = TodoIdHelper.parseLocalDateLenient(originalDueRaw)

        val showAssignee = args.getBoolean(ARG_SHOW_ASSIGNEE, false)
        val showPriority = args.getBoolean(ARG_SHOW_PRIORITY, false)

        // 新建模式标题
        if (createMode) binding.editTodoTitle.setText(R.string.fig_edit_todo_title_create)

        // 回填字段
        binding.editTodoTask.setText(originalTask.orEmpty())
        // Puts the caret after the restored text; an empty task gives position 0.
        binding.editTodoTask.setSelection(binding.editTodoTask.text?.length ?: 0)
        binding.editTodoAssignee.setText(originalAssignee.orEmpty())

        // 字段可见性（按调用方语义决定展示）
        binding.editTodoAssignee.visibility = if (showAssignee) View.VISIBLE else View.GONE
        binding.editTodoAssigneeDivider.visibility = if (showAssignee) View.VISIBLE else View.GONE
        binding.editTodoPriorityCard.visibility = if (showPriority) View.VISIBLE else View.GONE

        // Both setups read the original values, so they must run after the arguments are parsed
        // above.
        setupDate()
        setupPriority()

        // 删除按钮（仅编辑已有待办且回调存在时展示）
        binding.editTodoDelete.visibility =
            if (onDelete == null || createMode) View.GONE else View.VISIBLE
        // Focus is cleared and the keyboard hidden before the delete callback runs, so the caller
        // does not act with the keyboard still open.
        binding.editTodoDelete.setOnClickListener {
            binding.editTodoTask.clearFocus()
            binding.editTodoAssignee.clearFocus()
            (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(binding.root.windowToken, 0)
            onDelete?.invoke()
        }

        // fieldsEditable is applied once here. Changing it later does not re-enable or disable
        // views, but the save click listener checks it again on each tap.
        binding.editTodoTask.isEnabled = fieldsEditable
        binding.editTodoTimeSwitch.isEnabled = fieldsEditable
        binding.editTodoSave.isEnabled = fieldsEditable
        // Disabling a container does not disable its children, so these cards are walked
        // recursively to reach every chip and calendar cell.
        if (!fieldsEditable) {
            // 只读：整卡递归禁用
            listOf(
                binding.editTodoAssignee,
                binding.editTodoPriorityCard,
                binding.editTodoCalendar
            ).forEach(::disableDeep)
        }

        saveUi = TodoEditorSaveUi(binding.root, binding.editTodoSave, binding.editTodoSaveError)
        binding.editTodoSave.setOnClickListener {
            if (fieldsEditable) handleSave()
        }
    }

    private fun disableDeep(v: View) {
        v.isEnabled = false
        if (v is ViewGroup) for (i in 0 until v.childCount) disableDeep(v.getChildAt(i))
    }

    // ── Date Setup ───────────────────────────────────────────────────────────

    private fun setupDate() {
        val binder = FigCalendarBinder(
            binding.editTodoCalendarMonthTitle,
            binding.editTodoCalendarGrid,
            binding.editTodoCalendarPrev,
            binding.editTodoCalendarNext,
            binding.editTodoCalendarMonthPicker,
        )
        calendarBinder = binder

        // The switch starts on only when the raw value parsed. For example, a non-blank raw value
        // that fails to parse leaves the switch off and the calendar hidden, and shows the hint
        // below.
        initialSwitchOn = originalDueDate != null
        binding.editTodoTimeSwitch.isChecked = initialSwitchOn
        binding.editTodoCalendar.visibility =
            if (initialSwitchOn) View.VISIBLE else View.GONE

        originalDueDate?.let { binder.show(it) }

        // raw 非空但解析失败 => 展示原始值提示
        val rawParseFailed = !originalDueRaw.isNullOrBlank() && originalDueDate == null
        binding.editTodoDueRawHint.visibility = if (rawParseFailed) View.VISIBLE else View.GONE
        if (rawParseFailed) {
            binding.editTodoDueRawHint.text =
                getString(R.string.fig_edit_todo_due_raw_hint_fmt, originalDueRaw.orEmpty())
        }

        // isChecked is set above before this listener is attached, so the initial state does not
        // trigger the keyboard or calendar logic.
        binding.editTodoTimeSwitch.setOnCheckedChangeListener { _, isChecked ->
            binding.editTodoCalendar.visibility = if (isChecked) View.VISIBLE else View.GONE
            if (isChecked) {
                val imm = requireContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(binding.editTodoTask.windowToken, 0)
                binding.editTodoTask.clearFocus()
                binding.editTodoAssignee.clearFocus()
            }
            if (isChecked) {
                // On turning the switch on, the calendar shows the last selected date if there is
                // one, otherwise the original date, otherwise today.
                val targetDate = binder.selectedDate ?: originalDueDate ?: LocalDate.now()
                binder.show(targetDate)
            }
        }
    }

    // ── Priority Setup ────────────────────────────────────────────────────────

    private fun setupPriority() {
        selectedPriority = originalPriority

        val chips = listOf(
            TodoPriority.HIGH to binding.editTodoPriorityHigh,
            TodoPriority.MEDIUM to binding.editTodoPriorityMedium,
            TodoPriority.LOW to binding.editTodoPriorityLow,
        )

        for ((priority, chip) in chips) {
            chip.setOnClickListener {
                // Tapping the selected chip clears it. With HIGH selected, tapping HIGH gives null
                // and tapping LOW gives LOW.
                selectedPriority = if (selectedPriority == priority) null else priority
                renderPriorityChips(chips)
            }
        }

        renderPriorityChips(chips)
    }

    /**
     * Only the chip matching selectedPriority gets that priority's own background and white text.
     * The others get the off background, so with a null selection all three look unselected.
     */
    private fun renderPriorityChips(chips: List<Pair<TodoPriority, TextView>>) {
        for ((priority, chip) in chips) {
            val selected = selectedPriority == priority
            chip.setBackgroundResource(
                if (selected) priority.chipBgRes else R.drawable.bg_fig_priority_chip_off
            )
            chip.setTextColor(
                ContextCompat.getColor(
                    chip.context,
                    if (selected) R.color.white else R.color.color_text1
                )
            )
        }
    }

    // ── Save ─────────────────────────────────────────────────────────────────

    private fun handleSave() {
        val task = TodoFieldPatch.titleOrNull(binding.editTodoTask.text?.toString())
        // 空任务阻断（不关闭，给反馈）
        if (task == null) {
            ToastHelper.showMessage(requireContext(), R.string.fig_edit_todo_empty_task)
            return
        }

        // A hidden assignee field always yields Keep, whatever text it holds.
        val assigneeEdit =
            if (binding.editTodoAssignee.visibility == View.VISIBLE) {
                TodoFieldPatch.textEdit(originalAssignee, binding.editTodoAssignee.text?.toString())
            } else FieldEdit.Keep

        val dueDateEdit = resolveDueDateEdit()

        // Example: with an original of MEDIUM, keeping MEDIUM gives Keep, clearing the chips gives
        // Clear, and choosing HIGH gives Value(HIGH). A hidden card always gives Keep.
        val priorityEdit = if (binding.editTodoPriorityCard.visibility == View.VISIBLE) {
            when {
                selectedPriority == originalPriority -> FieldEdit.Keep
                selectedPriority == null -> FieldEdit.Clear
                else -> FieldEdit.Value(selectedPriority!!)
            }
        } else FieldEdit.Keep

        // 标题规范化：编辑态 trim 后与原值相同 => 不写（避免无意义写）；新建态保留
        val title = if (!createMode && task == originalTask?.trim()) null else task
        val patch = TodoFieldPatch(
            title = title,
            assignee = assigneeEdit,
            dueDate = dueDateEdit,
            priority = priorityEdit
        )
        // Create mode always submits, even when the patch holds only a title. It disables the
        // button and then waits for dismissAfterCreated or onCreateFailed.
        if (createMode) {
            setSubmitting(true)
            onSave?.invoke(patch)
            return
        }

        // In edit mode, an unchanged form closes without calling onSave.
        if (patch.isEmpty()) {
            // 无任何变更
            dismissAllowingStateLoss()
            return
        }
        if (!waitsForSaveResult) {
            onSave?.invoke(patch)
            dismissAllowingStateLoss()
            return
        }
        // begin() 成功后禁止关闭并提交
        if (saveUi?.begin() == true) {
            setCancelable(false)
            onSave?.invoke(patch)
        }
    }

    /** 保存结果回传；视图已销毁时忽略 **/
    fun onSaveResult(result: TodoSaveResult) {
        // A result that arrives after the view is gone is dropped, so the binding-backed saveUi is
        // never touched once destroyed.
        if (!isAdded || _binding == null) return
        setCancelable(true)
        saveUi?.finish(result)
        // Only SAVED closes the sheet. Any other result stays open with whatever state
        // saveUi.finish shows, so the user can retry.
        if (result == TodoSaveResult.SAVED) dismissAllowingStateLoss()
    }

    /** 新建成功后由调用方调用：关闭弹窗 **/
    fun dismissAfterCreated() {
        // Checks only isAdded.
        if (isAdded) dismissAllowingStateLoss()
    }

    /** 新建提交失败：恢复按钮可点便于重试 **/
    fun onCreateFailed() {
        if (isAdded) setSubmitting(false)
    }

    private fun setSubmitting(submitting: Boolean) {
        // The lowered alpha is the only visual sign of the pending create. Passing false restores
        // full opacity and lets the user tap again.
        binding.editTodoSave.isEnabled = !submitting
        binding.editTodoSave.alpha = if (submitting) 0.4f else 1f
    }

    private fun resolveDueDateEdit(): FieldEdit<LocalDate> {
        // Both the starting and the current switch state are passed, together with the calendar's
        // selected date. If the binder has been released, the picked date is null.
        val isOn = binding.editTodoTimeSwitch.isChecked
        return TodoFieldPatch.dueDateEdit(
            original = originalDueDate,
            initialSwitchOn = initialSwitchOn,
            switchOn = isOn,
            picked = calendarBinder?.selectedDate
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // These objects hold view references, so they are released together with the binding.
        calendarBinder = null
        saveUi = null
        _binding = null
    }
}
