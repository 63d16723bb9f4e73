/*
 * Shows a bottom sheet where the user picks analysis options to add: one customize entry on top,
 * then a checkable list built from the standard component catalog followed by template options.
 * Rows whose keys are in generatedComponentKeys are dimmed, marked as added and cannot be toggled;
 * other rows toggle their key in selectedOptionKeys, and refreshChecks mirrors that set onto the
 * check views and the add button. The host must set onAdd, and should set generatedComponentKeys,
 * before the view is created, since both are read during the first render. updateTemplateOptions
 * can be called later to rebuild the list while keeping the user's pending picks.
 */
package com.bravavio.aiows.android.trans.view

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.databinding.ItemFigNewAnalysisOptionBinding
import com.bravavio.aiows.android.databinding.SheetFigNewAnalysisBinding
import kotlin.math.roundToInt

class FigNewAnalysisSheet : BottomSheetDialogFragment() {

    companion object {
        private const val MENU_ITEM_DELETE_TEMPLATE = 1
        private const val ALREADY_ADDED_CONTENT_ALPHA = 0.45f
    }

    private var _binding: SheetFigNewAnalysisBinding? = null
    /**
     * Throws IllegalStateException when read before onCreateView or after onDestroyView.
     */
    private val binding get() = checkNotNull(_binding)
    override fun getTheme(): Int = R.style.Theme_AIOws_BottomSheet

    var onAdd: ((List<FigAnalysisOption>) -> Unit)? = null
    var onCustomize: (() -> Unit)? = null
    var onDeleteTemplate: ((FigAnalysisOption) -> Unit)? = null
    /**
     * Read only while rows are built and selection is initialized, so changing it after a render
     * has no visible effect until the next render.
     */
    var generatedComponentKeys: Set<String> = emptySet()

    /**
     * Both sets are cleared and refilled on every render; selectedOptionKeys may still hold
     * generated keys, which is why the add button and updateTemplateOptions filter those out.
     */
    private val selectedOptionKeys = linkedSetOf<String>()
    private val generatedOptionKeys = linkedSetOf<String>()
    /**
     * Rebuilt on every render; the add button filters this list, so onAdd receives options in
     * display order rather than in the order they were tapped.
     */
    private var analysisOptions: List<FigAnalysisOption> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = SheetFigNewAnalysisBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.findViewById<FrameLayout>(
            com.google.android.material.R.id.design_bottom_sheet
        )?.let { sheet ->
            sheet.layoutParams = sheet.layoutParams.also {
                // Example: a 2000 px tall screen gives a 1520 px sheet.
                it.height = (resources.displayMetrics.heightPixels * 0.76f).roundToInt()
            }
            BottomSheetBehavior.from(sheet).apply {
                // With skipCollapsed, a downward drag hides the sheet instead of leaving it half
                // shown.
                skipCollapsed = true
                state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Callbacks are plain fields, so a freshly constructed instance (for example one recreated
        // by the framework) has no onAdd and closes itself instead of showing a sheet that could
        // never add anything.
        if (onAdd == null) {
            dismissAllowingStateLoss()
            return
        }

        binding.newAnalysisClose.setOnClickListener { dismiss() }

        // 定制分析（唯一选项）
        binding.newAnalysisList1.apply {
            inflateCustomizeOption(this)
        }

        renderAnalysisOptions()

        // 添加按钮
        binding.newAnalysisAddBtn.setOnClickListener {
            // Example: selected {a, b} with generated {b} passes only the option with key a.
            val selected = analysisOptions.filter {
                it.key in selectedOptionKeys && it.key !in generatedOptionKeys
            }
            if (selected.isEmpty()) {
                toast(getString(R.string.fig_new_analysis_select_one_message))
                return@setOnClickListener
            }
            onAdd?.invoke(selected)
            dismiss()
        }
    }

    /**
     * Appended after the standard options, but only shown once a render runs.
     */
    var templateOptions: List<FigAnalysisOption> = emptyList()

    fun updateTemplateOptions(options: List<FigAnalysisOption>) {
        // Captured before templateOptions changes so the user's toggles survive the rebuild;
        // generated keys are dropped because initializeSelection recomputes them.
        val carrySelectedKeys = selectedOptionKeys
            .filterNot { it in generatedOptionKeys }
            .toSet()
        templateOptions = options
        // Without a view the list is only stored; onViewCreated renders it later.
        if (_binding != null) {
            renderAnalysisOptions(carrySelectedKeys)
        }
    }

    /* ---------- Inflation helpers ---------- */

    private fun inflateCustomizeOption(host: ViewGroup) {
        val option = ItemFigNewAnalysisOptionBinding.inflate(layoutInflater, host, false)
        option.newAnalysisLabel.setText(R.string.fig_new_analysis_customize)
        option.newAnalysisIcon.setImageResource(R.drawable.ic_fig_new_analysis_customize)
        option.newAnalysisCheck.visibility = View.GONE
        option.newAnalysisArrow.visibility = View.VISIBLE
        // The sheet is dismissed first, then the host callback runs, or a toast is shown if there
        // is none.
        option.newAnalysisRoot.setOnClickListener {
            dismiss()
            if (onCustomize != null) {
                onCustomize?.invoke()
            } else {
                toast(getString(R.string.fig_common_feature_in_progress))
            }
        }
        host.addView(option.root)
    }

    private fun inflateAnalysisOption(host: ViewGroup, opt: FigAnalysisOption) {
        val option = ItemFigNewAnalysisOptionBinding.inflate(layoutInflater, host, false)
        // Captured once per row; the click listener uses this value, not the current
        // generatedComponentKeys.
        val isAlreadyAdded = opt.key in generatedComponentKeys
        // The tag lets refreshChecks map a row back to its key.
        option.root.tag = opt.key
        option.newAnalysisLabel.text = opt.label
        option.newAnalysisIcon.setImageResource(opt.iconRes)
        option.newAnalysisCheck.visibility = if (isAlreadyAdded) View.GONE else View.VISIBLE
        option.newAnalysisAdded.visibility = if (isAlreadyAdded) View.VISIBLE else View.GONE
        option.newAnalysisArrow.visibility = View.GONE
        val contentAlpha = if (isAlreadyAdded) ALREADY_ADDED_CONTENT_ALPHA else 1f
        option.newAnalysisIcon.alpha = contentAlpha
        option.newAnalysisLabel.alpha = contentAlpha
        option.newAnalysisRoot.setOnClickListener {
            if (isAlreadyAdded) {
                toast(getString(R.string.fig_new_analysis_already_added_message))
                return@setOnClickListener
            }
            if (opt.key in selectedOptionKeys) {
                selectedOptionKeys.remove(opt.key)
            } else {
                selectedOptionKeys.add(opt.key)
            }
            refreshChecks()
        }
        // Only deletable options get the long-press delete menu.
        if (opt.canDelete) {
            option.newAnalysisRoot.setOnLongClickListener {
                showTemplateMenu(option.newAnalysisRoot, opt)
                true
            }
        }
        host.addView(option.root)
    }

    private fun renderAnalysisOptions(carrySelectedKeys: Set<String> = emptySet()) {
        // Clearing first keeps repeated renders from updateTemplateOptions from stacking duplicate
        // rows.
        binding.newAnalysisList2.removeAllViews()
        analysisOptions = buildAnalysisOptions()
        analysisOptions.forEachIndexed { index, opt ->
            inflateAnalysisOption(binding.newAnalysisList2, opt)
            // Dividers go only between rows: three options give two dividers.
            if (index < analysisOptions.lastIndex) {
                addDivider(binding.newAnalysisList2)
            }
        }
        initializeSelection(carrySelectedKeys)
        refreshChecks()
    }

    private fun showTemplateMenu(anchor: View, opt: FigAnalysisOption) {
        PopupMenu(requireContext(), anchor).apply {
            menu.add(0, MENU_ITEM_DELETE_TEMPLATE, 0, R.string.fig_recording_menu_delete)
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    MENU_ITEM_DELETE_TEMPLATE -> {
                        // Only notifies the host; the row stays until updateTemplateOptions
                        // supplies a new list.
                        onDeleteTemplate?.invoke(opt)
                        true
                    }
                    else -> false
                }
            }
            show()
        }
    }

    private fun initializeSelection(carrySelectedKeys: Set<String>) {
        // Generated keys become the current option keys that appear in generatedComponentKeys; the
        // starting selection then comes from AnalysisSelectionPolicy using those keys and the
        // carried keys.
        generatedOptionKeys.clear()
        selectedOptionKeys.clear()
        analysisOptions.forEach { opt ->
            if (opt.key in generatedComponentKeys) {
                generatedOptionKeys.add(opt.key)
            }
        }

        selectedOptionKeys.addAll(
            AnalysisSelectionPolicy.initialSelectedKeys(
                availableKeys = analysisOptions.map { it.key },
                generatedKeys = generatedOptionKeys,
                pendingKeys = carrySelectedKeys
            )
        )
    }

    private fun refreshChecks() {
        val container = binding.newAnalysisList2
        // Dividers are children too, but they have no check view and are skipped by the null
        // check.
        for (i in 0 until container.childCount) {
            val view = container.getChildAt(i)
            view.findViewById<View>(R.id.newAnalysisCheck)?.let {
                val key = view.tag as? String
                if (key != null) {
                    it.isSelected = key in selectedOptionKeys
                }
            }
        }
        // When nothing new is selected the button is dimmed to match added rows but stays
        // clickable, and its click handler then shows the select-one toast.
        binding.newAnalysisAddBtn.alpha = if (selectedOptionKeys.any { key -> key !in generatedOptionKeys }) {
            1f
        } else {
            ALREADY_ADDED_CONTENT_ALPHA
        }
    }

    private fun buildAnalysisOptions(): List<FigAnalysisOption> {
        val standardOptions = AnalysisComponentCatalog.standardComponents.map { component ->
            FigAnalysisOption(
                key = component.key,
                label = getString(component.labelRes),
                iconRes = component.iconRes
            )
        }
        // Standard options come first, then templates, which sets the row order.
        return standardOptions + templateOptions
    }

    private fun toast(msg: String) {
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
    }

    private fun addDivider(host: ViewGroup) {
        val density = resources.displayMetrics.density
        val divider = View(host.context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (0.5f * density).roundToInt().coerceAtLeast(1)
            ).apply {
                // Insets the divider by 56 dp, e.g. 168 px at density 3.
                marginStart = (56 * density).roundToInt()
            }
            setBackgroundColor(Color.parseColor("#FFE9EFF5"))
        }
        host.addView(divider)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the views after destruction; later binding reads throw instead of touching
        // stale views.
        _binding = null
    }
}
