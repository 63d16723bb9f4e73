/*
 * Shows a full-height bottom sheet for editing a name, seeded from the arguments bundle, and hands
 * the trimmed result to the host through onSave. The host must answer each save with resolveSave:
 * success dismisses the sheet, failure unlocks it for another try. The shared saving flag links
 * the Save click, the input filter, the text watcher and resolveSave, so the field stays frozen
 * while a save is pending. A window-insets listener rebuilds the root padding from baselines
 * captured once, keeping the content above the keyboard, the system bars and the status bar.
 */
package com.bravavio.aiows.android.memory.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.databinding.SheetMemoryNameBinding

import kotlin.math.max

/**
 * 名字编辑 bottom sheet。
 *
 * 设计要点：
 * - **默认全屏弹出**（STATE_EXPANDED + skipCollapsed）。键盘弹起后底部 padding 跟随键盘 inset，
 *   内容随之上抬。
 * - 输入框默认预填当前名字 + 光标置尾，键盘随 sheet 可见性自动弹起
 * - 输入框 `filters` 追加锁定拦截器：保存 in-flight 期间拒收一切输入/粘贴
 * - keyboard padding listener 以 onViewCreated 捕获的 padding 为基线计算
 * - **保存语义**：调用者通过 [resolveSave] 回传结果，成功才 dismiss；失败留在 sheet 内
 *   解锁输入框让用户改名重试。保存中不 dismiss
 * - 保存中只把按钮 isEnabled=false 作为锁
 * - 名字被拒绝 → TextInputLayout error slot 提示，sheet 不 dismiss
 */
class AboutYouNameSheet : BottomSheetDialogFragment() {

    /**
     * Non-null only from onCreateView until onDestroyView; code that can run later, such as posted
     * runnables, checks this field instead of using binding, which would throw.
     */
    private var _binding: SheetMemoryNameBinding? = null
    private val binding get() = _binding!!

    /** 保存点击回调，参数为去除首尾空白后的名字；保存结果需经 [resolveSave] 回传。 */
    var onSave: ((String) -> Unit)? = null
    /**
     * Called from onDismiss after any kind of dismissal: cancel, successful save, or the
     * self-dismiss when onSave is missing.
     */
    var onClosed: (() -> Unit)? = null

    /**
     * 保存中标志。true 时输入框 `filters` 拒收一切 insert（[onViewCreated] 注入的 InputFilter
     * 检查这里）。由 [resolveSave] 在失败时复位；`_binding == null` 时该方法不动 UI。
     */
    private var saving: Boolean = false

    /**
     * Runs each time the dialog starts, so the full-height layout and the expanded state are
     * applied again after the sheet returns from the background.
     */
    override fun onStart() {
        super.onStart()
        // bottom sheet 容器改成 MATCH_PARENT + STATE_EXPANDED + skipCollapsed，
        // 让 sheet 一打开就铺满屏幕，键盘弹起后内容自然上抬。
        (dialog?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet))?.let {
            val params = it.layoutParams
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            it.layoutParams = params
        }
        (dialog as? com.google.android.material.bottomsheet.BottomSheetDialog)?.let { d ->
            d.behavior?.apply {
                skipCollapsed = true
                state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        dialog?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = SheetMemoryNameBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The callbacks are plain properties and are not kept in the arguments bundle, so a sheet
        // rebuilt by the system arrives here with onSave unset.
        if (onSave == null) {
            // 没有保存回调（例如 Fragment 被系统重建）时直接关闭，不做任何 wiring。
            dismissAllowingStateLoss()
            return
        }
        // 记录初始 padding 作为基线，listener 每次都在基线上叠加 inset。
        val baseBottomPadding = binding.root.paddingBottom
        val baseTopPadding = binding.root.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            // 用真实的全屏尺寸（API 30+ 用 WindowMetrics，否则 getRealSize）计算键盘遮挡。
            val wm = requireContext().getSystemService(android.content.Context.WINDOW_SERVICE)
                as android.view.WindowManager
            val fullScreenRect = if (android.os.Build.VERSION.SDK_INT >= 30) {
                @Suppress("NewApi")
                wm.currentWindowMetrics.bounds
            } else {
                @Suppress("DEPRECATION")
                val size = android.graphics.Point()
                @Suppress("DEPRECATION")
                wm.defaultDisplay.getRealSize(size)
                android.graphics.Rect(0, 0, size.x, size.y)
            }
            val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
            val loc = IntArray(2).also { v.getLocationOnScreen(it) }
            // Example: a 2400px-tall screen with a 900px keyboard gives usableBottom 1500; a view
            // whose bottom edge is at 2400 then overlaps by 900, which becomes bottom padding.
            val usableBottom = fullScreenRect.bottom - insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            val overlap = if (imeVisible) {
                ((loc[1] + v.height) - usableBottom).coerceAtLeast(0)
            } else {
                0
            }
            // 用 view 的屏幕位置与全屏 top + 状态栏高度的关系推算顶部需要让出的空间；
            // clamp 到非负，避免负 padding。
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val navBarInset = sys.bottom
            // Example: full-screen top 0, status bar 80, view top at 40 gives topOverlap 40. A
            // view that already starts below the status bar gets 0.
            val topOverlap = (fullScreenRect.top + sys.top - loc[1]).coerceAtLeast(0)
            v.setPadding(
                v.paddingLeft, baseTopPadding + topOverlap,
                v.paddingRight,
                baseBottomPadding + kotlin.math.max(overlap, navBarInset),
            )
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        // 布局变化后重新请求 insets，让 padding 按当前位置重算。
        binding.root.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            ViewCompat.requestApplyInsets(v)
        }
        ViewCompat.requestApplyInsets(binding.root)

        val initialName = requireArguments().getString(ARG_NAME).orEmpty()
        // The text is set before the watcher is attached, so this initial setText does not trigger
        // the enable logic below.
        binding.nameInput.setText(initialName)
        binding.nameInput.setSelection(binding.nameInput.length())
        // While saving, the filter returns the existing text for the edited range, so typing,
        // pasting and deleting are all undone. Returning null accepts the edit unchanged.
        binding.nameInput.filters = binding.nameInput.filters +
            android.text.InputFilter { _, _, _, dest, dstart, dend ->
                if (saving) dest.subSequence(dstart, dend) else null
            }
        binding.nameInput.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) = Unit
            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) = Unit
            override fun afterTextChanged(s: android.text.Editable?) {
                // 用户开始改内容 → 撤掉先前的校验错误
                binding.nameInputLayout.error = null
                val text = s?.toString()?.trim().orEmpty()
                // Example: with an initial name of "Ann", typing " Ann " trims to "Ann", which
                // equals the initial name, so Save stays disabled. An empty or whitespace-only
                // field also disables it.
                binding.nameSave.isEnabled = !saving && text.isNotEmpty() && text != initialName.trim()
                binding.nameSave.alpha = if (binding.nameSave.isEnabled) 1f else 0.4f
            }
        })
        // The field starts out holding the initial name, which fails the "differs from initial"
        // rule, so Save starts disabled.
        binding.nameSave.isEnabled = false
        binding.nameSave.alpha = 0.4f
        binding.nameCancel.setOnClickListener { dismiss() }
        // 保存时不 dismiss — 按钮锁定，直到调用者通过 [resolveSave] 决定 dismiss 还是解锁重试。
        binding.nameSave.setOnClickListener {
            // The flag is set before the callback runs, so the input is already locked if the host
            // answers synchronously or asynchronously.
            saving = true
            binding.nameSave.isEnabled = false
            onSave?.invoke(binding.nameInput.text?.toString()?.trim().orEmpty())
        }

        // 取消/保存按钮按文字宽度自适应横排或纵排，需在容器完成布局后计算
        val container = binding.nameActions
        // If the container already has its final width, measure now. Otherwise a one-shot listener
        // runs the measurement after the first layout and then removes itself.
        if (container.isLaidOut && !container.isLayoutRequested) {
            adaptNameActions()
        } else {
            container.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?, l: Int, t: Int, r: Int, b: Int,
                    ol: Int, ot: Int, or: Int, ob: Int,
                ) {
                    (v as View).removeOnLayoutChangeListener(this)
                    adaptNameActions()
                }
            })
        }

        // 键盘自动弹起（请求焦点后 post 显式 show）。
        binding.nameInput.requestFocus()
        binding.nameInput.post {
            // The runnable may run after the view is destroyed, so it reads _binding and exits if
            // it is null.
            val bindingSafe = _binding ?: return@post
            val imm = context?.getSystemService(android.content.Context.INPUT_METHOD_SERVICE)
                as? android.view.inputmethod.InputMethodManager
            imm?.showSoftInput(bindingSafe.nameInput, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * 调用者通过本方法把保存结果回流到 sheet。
     * - success=true → 安全地 dismiss。
     * - success=false → 失败，解除锁定让用户改字重试。
     * - nameRejected=true（仅 success=false 时有意义）→ 名字本身被拒绝，在 [TextInputLayout]
     *   error slot 渲染提示。改字后由 [afterTextChanged] 自动 clear。
     *   其它 failure 保持 error=null，让用户直接 retry。
     *
     * 仅当 `_binding != null` 才动 UI。
     */
    fun resolveSave(success: Boolean, nameRejected: Boolean = false) {
        if (success) {
            // Success leaves saving set and touches no views; the state-loss variant lets
            // dismissal go through even after the host's state has been saved.
            dismissAllowingStateLoss()
        } else {
            // When the view is already gone, saving stays true and nothing else changes.
            if (_binding == null) return
            saving = false
            // 解锁按钮让用户改字 / 重试。**不**清 nameInput，方便用户马上修订。
            val text = binding.nameInput.text?.toString()?.trim().orEmpty()
            // Applies the same enable rule as the text watcher. The saving check is left out here
            // because saving was just cleared.
            binding.nameSave.isEnabled = text.isNotEmpty() &&
                text != requireArguments().getString(ARG_NAME).orEmpty().trim()
            binding.nameSave.alpha = if (binding.nameSave.isEnabled) 1f else 0.4f
            if (nameRejected) {
                // 名字被拒绝 — 在 [TextInputLayout] error slot 内提示。改字后由 [afterTextChanged] 自动 clear。
                binding.nameInputLayout.error = getString(R.string.about_you_name_rejected)
                // 焦点切回输入框方便用户立即改；post 让键盘重新弹起。
                binding.nameInput.requestFocus()
                binding.nameInput.post {
                    val bindingSafe = _binding ?: return@post
                    val imm = context?.getSystemService(android.content.Context.INPUT_METHOD_SERVICE)
                        as? android.view.inputmethod.InputMethodManager
                    imm?.showSoftInput(bindingSafe.nameInput, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
                }
            }
        }
    }

    /**
     * 任一按钮文字在横排时放不进半个容器宽度就切为纵排，
     * 并按方向重设两个按钮的宽高、权重与间距。
     */
    private fun adaptNameActions() {
        val bindingSafe = _binding ?: return
        val container = bindingSafe.nameActions
        val cancel = bindingSafe.nameCancel
        val save = bindingSafe.nameSave
        val cancelLp = cancel.layoutParams as LinearLayout.LayoutParams
        val saveLp = save.layoutParams as LinearLayout.LayoutParams
        // The larger of the horizontal margin pair and the vertical margin is used, so the spacing
        // is kept when switching between rows and columns. Example: end 6 + start 6 = 12 against
        // top 8 gives 12.
        val gap = max(cancelLp.marginEnd + saveLp.marginStart, saveLp.topMargin)
        val available = container.width - container.paddingLeft - container.paddingRight - gap
        // 单个按钮内容宽 = 文字 measure + compound padding。
        val slot = available / 2
        val needVertical = listOf(cancel, save).any {
            it.paint.measureText(it.text.toString()) + it.compoundPaddingLeft + it.compoundPaddingRight > slot
        }
        container.orientation = if (needVertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        // Index 0 is Cancel and index 1 is Save; the margin rules below depend on this order.
        for (i in listOf(cancel, save).indices) {
            val btn = listOf(cancel, save)[i]
            val lp = btn.layoutParams as LinearLayout.LayoutParams
            if (needVertical) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                lp.weight = 0f
                lp.marginStart = 0
                lp.marginEnd = 0
                // In a column, only Save gets the gap, as a top margin below Cancel.
                lp.topMargin = if (i == 1) gap else 0
            } else {
                lp.width = 0
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                lp.weight = 1f
                // 拆 gap 给左右两边
                lp.marginStart = if (i == 1) gap - gap / 2 else 0
                lp.marginEnd = if (i == 0) gap / 2 else 0
                lp.topMargin = 0
            }
            // Assigning the layout params back makes the button request a new layout with the
            // changed values.
            btn.layoutParams = lp
        }
    }

    override fun onDismiss(dialog: android.content.DialogInterface) {
        super.onDismiss(dialog)
        onClosed?.invoke()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    companion object {
        private const val ARG_NAME = "name"

        /**
         * Only the name travels in the arguments; the caller has to set onSave and onClosed on the
         * returned instance before showing it.
         */
        fun newInstance(name: String): AboutYouNameSheet {
            return AboutYouNameSheet().apply {
                arguments = Bundle().apply { putString(ARG_NAME, name) }
            }
        }
    }
}
