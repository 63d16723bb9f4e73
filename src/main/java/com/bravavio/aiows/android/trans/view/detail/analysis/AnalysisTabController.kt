/*
 * Manages the row of analysis pill tabs on a recording detail screen. It creates a TextView pill
 * for each AnalysisTabState, tracks pills in two linked maps (view to state, componentKey to view)
 * plus one selected pill, and switches the rail, empty, restore, all-empty and content views to
 * match. Selecting a pill first moves the activity to the analysis subtab if needed; otherwise it
 * renders the pill's state through the renderer. Hiding a tab records it through
 * AnalysisTemplateStore and keeps an in-memory snapshot tied to the raw transcript id and an
 * account epoch token, so restore works only while both still match. The runner must be assigned
 * before menus, sheets or sample-card removal are used.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.ainote.AiNoteKnownSource
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.dialog.showSafe
import com.bravavio.aiows.android.common.network.componentanalysis.ComponentAnalysisCallResult
import com.bravavio.aiows.android.common.network.componentanalysis.ComponentAnalysisCustomSpec
import com.bravavio.aiows.android.common.network.componentanalysis.ComponentAnalysisRepository
import com.bravavio.aiows.android.common.network.componentanalysis.ComponentAnalysisTemplate
import com.bravavio.aiows.android.databinding.ActivityFigRecordingDetailBinding
import com.bravavio.aiows.android.trans.export.analysisResultForExport
import com.bravavio.aiows.android.trans.export.ExportAnalysis
import com.bravavio.aiows.android.trans.view.AnalysisComponentCatalog
import com.bravavio.aiows.android.trans.view.FigAnalysisOption
import com.bravavio.aiows.android.trans.view.FigCustomizeAnalysisSheet
import com.bravavio.aiows.android.trans.view.FigNewAnalysisSheet
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import kotlin.math.roundToInt

internal class AnalysisTabController(
    private val activity: RecordingDetailV3Activity,
    private val binding: ActivityFigRecordingDetailBinding,
    private val renderer: AnalysisRenderer,
) {
    /**
     * Snapshot of a hidden tab. Restore and the management menu check rawId and epoch, so a
     * snapshot from another transcript or an invalid account epoch is never offered.
     */
    private data class HiddenAnalysis(
        val rawId: String,
        val epoch: AccountEpochToken,
        val state: AnalysisTabState,
    )

    /**
     * Accessing this before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var runner: AnalysisRunner

    /**
     * Insertion order is kept by linkedMapOf. A pill removed from the row by other code stays here
     * until pruneDetachedAnalysisTabs runs.
     */
    val analysisTabStates: MutableMap<View, AnalysisTabState> = linkedMapOf()
    /**
     * Adding a second tab with the same componentKey overwrites this entry, so removal code checks
     * identity before deleting a key.
     */
    val analysisTabsByKey: MutableMap<String, View> = linkedMapOf()
    /**
     * Keyed by componentKey, so hiding the same key again replaces the earlier snapshot.
     */
    private val locallyHidden: MutableMap<String, HiddenAnalysis> = linkedMapOf()
    private var selectedPill: View? = null
    /**
     * selectedExport returns null unless this equals the current raw transcript id.
     */
    var latestAnalysisLoadedRawId: String? = null
    var reusableAnalysisTemplates: List<ComponentAnalysisTemplate> = emptyList()

    /**
     * Only pills still attached to a parent contribute sources.
     */
    fun knownAiNoteSources(): List<AiNoteKnownSource> =
        analysisTabStates.filterKeys { it.parent != null }
            .values.flatMap { state -> renderer.knownAiNoteSources(state) }

    /**
     * Takes the first matching state in insertion order and returns silently when no key matches.
     * It reselects only when the pill or subtab differs, which avoids a redundant re-render.
     */
    fun selectSearchComponent(key: String) {
        val target = analysisTabStates.entries
            .firstOrNull { it.value.componentKey == key }
            ?.key
            ?: return
        if (selectedPill != target || activity.currentSubtab != binding.recordingAnalysisTab) {
            selectAnalysisTab(target, animate = false)
        }
    }

    /**
     * A null selectedPill yields a null componentKey, so the result is false.
     */
    fun isSearchComponentSelected(key: String): Boolean =
        activity.currentSubtab == binding.recordingAnalysisTab &&
            selectedPill
                ?.let(analysisTabStates::get)
                ?.componentKey == key

    /**
     * Pruning first clears a selection whose pill was detached. Every failed check returns null
     * instead of exporting partial text.
     */
    fun selectedExport(): ExportAnalysis? {
        pruneDetachedAnalysisTabs()
        val rawId = currentRawTranscriptId() ?: return null
        if (latestAnalysisLoadedRawId != rawId) return null
        val rawState = selectedPill?.let(analysisTabStates::get) ?: return null
        // The status is lowercased, so "Running" also blocks export. A null status is not in the
        // set and passes this check.
        if (rawState.result?.status?.lowercase() in setOf("running", "queued", "loading", "failed", "empty")) {
            return null
        }
        // Swaps in the export-shaped result and clears normalized, so the check below always
        // re-normalizes that new result.
        val state = rawState.copy(
            result = rawState.result?.let { analysisResultForExport(it, rawState.componentKey) },
            normalized = null,
        )
        if (state.status != AnalysisStatus.SUCCESS) return null
        if ((state.normalized ?: normalizeAnalysisResult(state.result, false)).status != AnalysisStatus.SUCCESS) {
            return null
        }
        // Text equal to a label is rejected. For example, a trimmed text "Summary" with label
        // "Summary" returns null.
        val text = renderer.buildAnalysisExportText(state)?.trim()?.takeIf {
            it.isNotBlank() && it != state.fallbackLabel.trim() && it != state.label.trim()
        } ?: return null
        return ExportAnalysis(state.componentKey, state.label, text, rawId)
    }

    /**
     * A blank id is treated the same as a missing one.
     */
    fun currentRawTranscriptId(): String? =
        activity.mCard?.payload?.links?.rawTranscriptId?.takeIf { it.isNotBlank() }

    /**
     * Passed to the new-analysis sheet as generatedComponentKeys, so only attached pills count as
     * already generated.
     */
    fun visibleAnalysisComponentKeys(): Set<String> {
        pruneDetachedAnalysisTabs()
        return analysisTabsByKey
            .filterValues { it.parent != null }
            .keys
            .toSet()
    }

    /**
     * Iterates over a filtered copy of the keys, so removing entries does not disturb the
     * iteration. A key entry is dropped only if it still points to this tab, which keeps a newer
     * pill registered under the same key.
     */
    fun pruneDetachedAnalysisTabs() {
        analysisTabStates.keys.filter { it.parent == null }.forEach { tab ->
            val state = analysisTabStates.remove(tab)
            if (state != null && analysisTabsByKey[state.componentKey] == tab) {
                analysisTabsByKey.remove(state.componentKey)
            }
            if (selectedPill == tab) selectedPill = null
        }
        // A second pass catches key entries whose view is detached but had no state entry.
        analysisTabsByKey
            .filterValues { it.parent == null }
            .keys
            .forEach(analysisTabsByKey::remove)
    }

    fun addAnalysisTab(state: AnalysisTabState, select: Boolean = true): View {
        val pillRow = binding.recordingAnalysisPillRow
        val pill = TextView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            ).apply {
                // Only pills after the first get a leading gap. removeAnalysisTab resets the first
                // child's margin to keep this rule.
                if (pillRow.childCount > 0) marginStart = dp(PILL_GAP_DP)
            }
            background = ContextCompat.getDrawable(activity, R.drawable.bg_fig_analysis_pill)
            setTextColor(ContextCompat.getColorStateList(activity, R.color.fig_analysis_pill_text_tint))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, PILL_TEXT_SP)
            gravity = Gravity.CENTER
            includeFontPadding = false
            setPadding(dp(PILL_H_PADDING_DP), 0, dp(PILL_H_PADDING_DP), 0)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            isClickable = true
            isFocusable = true
            setLiteralAnalysisText(pillDisplayLabel(state))
            applyPillWeight(false)
        }
        pillRow.addView(pill)
        // Both maps are filled before syncAnalysisSurface, which counts the row's children against
        // analysisTabStates.
        analysisTabStates[pill] = state
        analysisTabsByKey[state.componentKey] = pill
        activity.recheckAiNoteAnalysisSources()
        pill.setOnClickListener { selectAnalysisTab(pill, animate = true) }
        syncAnalysisSurface()
        if (select) {
            // Selection is posted to run after the current main-thread work, giving the row a
            // chance to lay out the pill before scrolling to it.
            pillRow.post { selectAnalysisTab(pill, animate = true) }
        }
        return pill
    }

    /**
     * A blank title falls back to fallbackLabel, for example "  " gives fallbackLabel. Keys known
     * to the catalog keep their localized pill text even though state.label changes.
     */
    fun updateAnalysisTabLabel(state: AnalysisTabState, title: String) {
        state.label = title.trim().takeIf { it.isNotBlank() } ?: state.fallbackLabel
        val pill = analysisTabsByKey[state.componentKey] as? TextView ?: return
        pill.setLiteralAnalysisText(pillDisplayLabel(state))
    }

    /**
     * Prefers the localized label from [AnalysisComponentCatalog.pillLabelResForKey]
     * when the tab's `componentKey` matches a known component; unknown keys
     * fall back to [AnalysisTabState.label].
     */
    private fun pillDisplayLabel(state: AnalysisTabState): String =
        AnalysisComponentCatalog.pillLabelResForKey(state.componentKey)
            ?.let { activity.getString(it) }
            ?: state.label

    /**
     * Detached pills are ignored. Every known pill gets its selected flag and font weight updated,
     * not just the old and new ones.
     */
    fun selectAnalysisTab(tab: View, animate: Boolean) {
        if (tab.parent == null) {
            return
        }
        selectedPill = tab
        analysisTabStates.keys.forEach {
            val selected = it === tab
            it.isSelected = selected
            (it as? TextView)?.applyPillWeight(selected)
        }
        // Returns before rendering. selectedPill is already set, so onAnalysisTabSelected later
        // finds this pill.
        if (activity.currentSubtab != binding.recordingAnalysisTab) {
            activity.selectSubtab(binding.recordingAnalysisTab, animate)
            return
        }
        syncAnalysisSurface()
        renderer.renderAnalysisState(analysisTabStates[tab])
        // Posted so the pill has a measured size. When animate is false the scroll is immediate.
        binding.recordingAnalysisPillScroll.post {
            binding.recordingAnalysisPillScroll.requestChildRectangleOnScreen(
                tab,
                Rect(0, 0, tab.width, tab.height),
                !animate,
            )
        }
    }

    /**
     * hasKnownStates is true when every child maps to a non-null status. With zero children it is
     * 0 == 0 and therefore true. With three children and one unmapped, 2 != 3 gives false, so the
     * content view is shown.
     */
    fun syncAnalysisSurface() {
        val visible = activity.currentSubtab == binding.recordingAnalysisTab
        val hasTabs = binding.recordingAnalysisPillRow.childCount > 0
        val hasKnownStates = (0 until binding.recordingAnalysisPillRow.childCount).mapNotNull {
            analysisTabStates[binding.recordingAnalysisPillRow.getChildAt(it)]?.status
        }.size == binding.recordingAnalysisPillRow.childCount
        val hasOnlyFruitlessStates = hasKnownStates && shouldShowGlobalAnalysisEmpty(
            (0 until binding.recordingAnalysisPillRow.childCount).mapNotNull {
                analysisTabStates[binding.recordingAnalysisPillRow.getChildAt(it)]?.status
            }
        )
        binding.recordingAnalysisRail.visibility = if (visible && hasTabs) View.VISIBLE else View.GONE
        binding.recordingAnalysisEmpty.visibility = if (visible && !hasTabs) View.VISIBLE else View.GONE
        val rawId = currentRawTranscriptId()
        // The restore button appears only on an empty row whose raw transcript has hidden entries.
        binding.recordingAnalysisEmptyRestore.visibility =
            if (visible && !hasTabs && rawId != null && AnalysisTemplateStore.loadHidden(activity, rawId).isNotEmpty()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        binding.recordingAnalysisAllEmpty.visibility = if (visible && hasTabs && hasOnlyFruitlessStates) View.VISIBLE else View.GONE
        // The shared content view is shown only while the all-empty page is hidden.
        binding.recordingCustomTabView.visibility = if (visible && hasTabs && !hasOnlyFruitlessStates) View.VISIBLE else View.GONE
    }

    /**
     * Falls back to the first pill when the old selection is gone, and clears stale content when
     * the row is empty.
     */
    fun onAnalysisTabSelected() {
        pruneDetachedAnalysisTabs()
        val selected = selectedPill?.takeIf { it.parent != null }
            ?: binding.recordingAnalysisPillRow.takeIf { it.childCount > 0 }?.getChildAt(0)
        syncAnalysisSurface()
        if (selected == null) {
            binding.recordingCustomTabView.removeAllViews()
        } else {
            selectAnalysisTab(selected, animate = false)
        }
    }

    /**
     * On a sample card the runner may take over the interaction, and then no menu is shown.
     */
    fun showAnalysisTabMenu(tab: View) {
        if (activity.isSampleCard && runner.interceptAnalysisInteraction()) {
            return
        }
        PopupMenu(activity, tab).run {
            menu.add(
                ANALYSIS_TAB_MENU_GROUP,
                ANALYSIS_TAB_DELETE_ITEM,
                Menu.NONE,
                R.string.entry_hide_analysis,
            )
            setOnMenuItemClickListener { item ->
                if (item.itemId == ANALYSIS_TAB_DELETE_ITEM) {
                    deleteAnalysisTab(tab)
                    true
                } else {
                    false
                }
            }
            show()
        }
    }

    fun deleteAnalysisTab(tab: View) = removeAnalysisTab(tab, hideTemplate = true)

    fun rollbackAnalysisTab(tab: View) = removeAnalysisTab(tab, hideTemplate = false)

    /**
     * For sample cards, hiding goes through runner.hideSampleAnalysis. A false result, or a tab
     * with no state, leaves the tab in place.
     */
    private fun removeAnalysisTab(tab: View, hideTemplate: Boolean) {
        if (hideTemplate && activity.isSampleCard) {
            val componentKey = analysisTabStates[tab]?.componentKey ?: return
            if (!runner.hideSampleAnalysis(componentKey)) {
                return
            }
        }
        val state = analysisTabStates.remove(tab)
        // The identity check keeps a newer pill that reuses the key.
        if (state != null && analysisTabsByKey[state.componentKey] === tab) {
            analysisTabsByKey.remove(state.componentKey)
            if (hideTemplate) {
                // Without a raw id nothing is recorded. The store is not written for sample cards,
                // but a local snapshot is still kept whenever an owner fingerprint can be
                // captured.
                currentRawTranscriptId()?.let { rawId ->
                    if (!activity.isSampleCard) {
                        AnalysisTemplateStore.hide(activity, rawId, state.componentKey)
                    }
                    val gate = AccountEpochGates.get(activity)
                    gate.snapshot().ownerFingerprint?.let(gate::capture)
                        ?.let { epoch ->
                            locallyHidden[state.componentKey] = HiddenAnalysis(rawId, epoch, state)
                        }
                }
            }
        }

        // Checked before removal, because the next steps depend on whether the selection must
        // move.
        val deletingSelected = selectedPill === tab
        if (deletingSelected) selectedPill = null
        val pillRow = binding.recordingAnalysisPillRow
        pillRow.removeView(tab)
        activity.recheckAiNoteAnalysisSources()

        (pillRow.getChildAt(0)?.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
            params.marginStart = 0
            pillRow.getChildAt(0).layoutParams = params
        }

        // Removing an unselected pill leaves the selection and rendered content unchanged.
        if (!deletingSelected) {
            syncAnalysisSurface()
            return
        }

        // Old content is cleared at once. The next pill is selected after a post, matching
        // addAnalysisTab.
        binding.recordingCustomTabView.removeAllViews()
        val next = if (pillRow.childCount > 0) pillRow.getChildAt(0) else null
        if (next == null) {
            syncAnalysisSurface()
        } else {
            pillRow.post { selectAnalysisTab(next, animate = false) }
        }
    }

    /**
     * Also drops every hidden snapshot, so restoreLocallyHiddenAnalysis returns false afterwards.
     */
    fun removeAllAnalysisTabs() {
        locallyHidden.clear()
        analysisTabStates.clear()
        analysisTabsByKey.clear()
        activity.recheckAiNoteAnalysisSources()
        selectedPill = null
        binding.recordingAnalysisPillRow.removeAllViews()
        binding.recordingCustomTabView.removeAllViews()
        syncAnalysisSurface()
    }

    /**
     * Renders only when syncAnalysisSurface has left the content view visible.
     */
    fun refreshSelectedTranslation() {
        activity.recheckAiNoteAnalysisSources()
        syncAnalysisSurface()
        val pill = selectedPill ?: return
        if (binding.recordingCustomTabView.visibility == View.VISIBLE) {
            renderer.renderAnalysisState(analysisTabStates[pill])
        }
    }

    /**
     * Compares by identity, so a different state object with the same key is not rendered.
     */
    fun renderIfCurrentAnalysis(state: AnalysisTabState) {
        activity.recheckAiNoteAnalysisSources()
        syncAnalysisSurface()
        if (selectedPill?.let(analysisTabStates::get) === state &&
            binding.recordingCustomTabView.visibility == View.VISIBLE
        ) {
            renderer.renderAnalysisState(state)
        }
    }

    fun retireLocallyHiddenSnapshots(keys: Set<String>) {
        keys.forEach(locallyHidden::remove)
    }

    /**
     * Fails if the transcript changed, the epoch token is invalid, or the key is no longer hidden
     * in the store. On success the key is unhidden, the snapshot is dropped and the tab is
     * re-added and selected.
     */
    fun restoreLocallyHiddenAnalysis(componentKey: String): Boolean {
        val snapshot = locallyHidden[componentKey] ?: return false
        val gate = AccountEpochGates.get(activity)
        if (snapshot.rawId != currentRawTranscriptId() ||
            !gate.isTokenValid(snapshot.epoch) ||
            componentKey !in AnalysisTemplateStore.loadHidden(activity, snapshot.rawId)
        ) {
            return false
        }
        AnalysisTemplateStore.unhide(activity, snapshot.rawId, componentKey)
        locallyHidden.remove(componentKey)
        addAnalysisTab(snapshot.state)
        return true
    }

    fun showNewAnalysisSheet() = presentCreateAnalysisSheet()

    /**
     * Collects restore choices from the runner and from local snapshots for the current transcript
     * and a valid epoch.
     */
    fun showAnalysisManagementMenu() {
        val gate = AccountEpochGates.get(activity)
        val currentRawId = currentRawTranscriptId()
        val hidden = currentRawId?.let { AnalysisTemplateStore.loadHidden(activity, it) }.orEmpty()
        val localRestore = locallyHidden
            .filterKeys { key -> key in hidden }
            .filterValues { snapshot ->
                snapshot.rawId == currentRawId && gate.isTokenValid(snapshot.epoch)
            }
            .map { (key, snapshot) -> key to snapshot.state.label }
        // Runner entries come first, so on a duplicate key the runner's label wins.
        val restorable = (runner.hiddenAnalysisChoices() + localRestore)
            .distinctBy { it.first }
        // With no owner fingerprint the method returns and no menu is shown.
        val currentUid = gate.snapshot().ownerFingerprint?.let(gate::capture) ?: return
        (binding.recordingAnalysisManage.takeIf { it.isShown }
            ?: binding.recordingAnalysisEmptyRestore).let { anchor ->
            PopupMenu(activity, anchor).run {
                selectedPill?.takeIf { it.parent != null }?.let { tab ->
                    if (activity.isSampleCard) {
                        menu.add(R.string.ai_feedback_regenerate).setOnMenuItemClickListener {
                            // Each item re-checks the token and raw id at click time, so a menu
                            // left open across an account or transcript change does nothing.
                            if (gate.isTokenValid(currentUid) &&
                                currentRawId == currentRawTranscriptId()
                            ) {
                                analysisTabStates[tab]?.let(runner::retryAnalysis)
                            }
                            true
                        }
                    }
                    menu.add(R.string.entry_hide_analysis).setOnMenuItemClickListener {
                        if (gate.isTokenValid(currentUid) &&
                            currentRawId == currentRawTranscriptId()
                        ) {
                            deleteAnalysisTab(tab)
                        }
                        true
                    }
                }
                if (restorable.isNotEmpty()) {
                    menu.addSubMenu(R.string.parity_management_restore_analyses).also { sub ->
                        restorable.forEach { (key, label) ->
                            sub.add(label).setOnMenuItemClickListener {
                                if (gate.isTokenValid(currentUid) &&
                                    currentRawId == currentRawTranscriptId()
                                ) {
                                    runner.restoreHiddenAnalysis(key)
                                }
                                true
                            }
                        }
                    }
                }
                // An empty menu is not shown. For example, with no selected pill and nothing to
                // restore, the tap has no effect.
                if (menu.size() > 0) {
                    show()
                }
            }
        }
    }

    /**
     * The sheet opens with the cached templates, then refreshes them from listTemplates. Results
     * arriving after the activity finishes are ignored, and failures keep the cache.
     */
    private fun presentCreateAnalysisSheet() {
        if (runner.interceptAnalysisInteraction()) {
            return
        }
        pruneDetachedAnalysisTabs()
        val sheet = presentNewAnalysisSheet(
            if (activity.isSampleCard) emptyList() else reusableAnalysisTemplates
        )
        if (activity.isSampleCard) return
        val disposable = ComponentAnalysisRepository.subscribeUi(ComponentAnalysisRepository.listTemplates()) { result ->
            if (activity.isFinishing || activity.isDestroyed) {
                return@subscribeUi
            }
            if (result is ComponentAnalysisCallResult.Success<List<ComponentAnalysisTemplate>>) {
                reusableAnalysisTemplates = result.data
                // The sheet is updated only while it is still added.
                if (sheet.isAdded) sheet.updateTemplateOptions(analysisTemplateOptions(reusableAnalysisTemplates))
            }
        }
        // Added to the activity's disposables so the subscription is tied to the activity.
        activity.disposables.add(disposable)
    }

    fun presentNewAnalysisSheet(templates: List<ComponentAnalysisTemplate>): FigNewAnalysisSheet {
        val sheet = FigNewAnalysisSheet()
        sheet.generatedComponentKeys = visibleAnalysisComponentKeys()
        sheet.templateOptions = if (activity.isSampleCard) emptyList() else analysisTemplateOptions(templates)
        sheet.onCustomize = {
            if (activity.isSampleCard) runner.showSampleOverview()
            else showCustomizeAnalysisSheet()
        }
        // The sheet reference is passed along so the runner can act on the open sheet.
        sheet.onDeleteTemplate = { option -> runner.deleteReusableAnalysisTemplate(option, sheet) }
        sheet.onAdd = { choices -> runner.startComponentAnalyses(choices) }
        sheet.showSafe(activity.supportFragmentManager, "FigNewAnalysisSheet")
        return sheet
    }

    /**
     * Sample cards get the sample overview instead of the customize sheet.
     */
    fun showCustomizeAnalysisSheet() {
        if (activity.isSampleCard) {
            runner.showSampleOverview()
            return
        }
        val sheet = FigCustomizeAnalysisSheet()
        // Back reopens the new-analysis sheet with the cached templates.
        sheet.onBack = { showNewAnalysisSheet() }
        sheet.onGenerate = { title, content, save ->
            runner.startCustomComponentAnalysis(title, content, save)
        }
        sheet.showSafe(activity.supportFragmentManager, "FigCustomizeAnalysisSheet")
    }

    /**
     * Remote templates without an id or title are dropped. Remote options come first, so on a key
     * collision the local option is discarded.
     */
    fun analysisTemplateOptions(
        templates: List<ComponentAnalysisTemplate>,
    ): List<FigAnalysisOption> {
        val remote = templates.mapNotNull(::templateAnalysisOption)
        val local = currentLocalMeetingAnalysisTemplates().map { template ->
            FigAnalysisOption(
                key = template.key,
                label = template.title,
                iconRes = R.drawable.ic_fig_new_analysis_customize,
                promptContent = template.promptContent,
                isLocal = true,
            )
        }
        return (remote + local).distinctBy { it.key }
    }

    /**
     * promptContent takes priority over templateId. An option with neither gives null.
     */
    fun customSpecForTemplateOption(option: FigAnalysisOption): ComponentAnalysisCustomSpec? = when {
        !option.promptContent.isNullOrBlank() ->
            ComponentAnalysisCustomSpec(option.key, option.label, option.promptContent)
        !option.templateId.isNullOrBlank() ->
            ComponentAnalysisCustomSpec(option.key, option.label, templateId = option.templateId)
        else -> null
    }

    /**
     * The given template goes first, and older entries with the same id are removed. For example,
     * merging B2 with id "b" into [A, B1(b)] gives [B2, A]. A null or blank id returns the list
     * unchanged.
     */
    fun mergeReusableAnalysisTemplate(
        templates: List<ComponentAnalysisTemplate>,
        template: ComponentAnalysisTemplate,
    ): List<ComponentAnalysisTemplate> =
        template.templateId?.takeIf(String::isNotBlank)
            ?.let { createdId ->
                listOf(template) + templates.filterNot { it.templateId == createdId }
            }
            ?: templates

    fun currentLocalMeetingAnalysisTemplates(): List<LocalMeetingAnalysisTemplate> =
        currentRawTranscriptId()?.let { rawId ->
            AnalysisTemplateStore.loadLocalTemplates(activity, rawId)
        }.orEmpty()

    /**
     * The key defaults to "custom:" plus the template id. A blank or null title makes the whole
     * option null through the inner return.
     */
    private fun templateAnalysisOption(template: ComponentAnalysisTemplate): FigAnalysisOption? {
        val promptTemplateId = template.templateId?.takeIf(String::isNotBlank) ?: return null
        return FigAnalysisOption(
            key = template.componentKey?.takeIf(String::isNotBlank)
                ?: "custom:$promptTemplateId",
            label = template.title?.takeIf(String::isNotBlank) ?: return null,
            iconRes = R.drawable.ic_fig_new_analysis_customize,
            templateId = promptTemplateId,
        )
    }

    /**
     * For example, 6 dp at density 2.625 gives 15.75, which rounds to 16 px.
     */
    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).roundToInt()

    /**
     * Uses the weight-based Typeface.create overload added in API level 28. The last argument
     * keeps the style upright.
     */
    private fun TextView.applyPillWeight(selected: Boolean) {
        typeface = Typeface.create(
            Typeface.DEFAULT,
            if (selected) PILL_WEIGHT_SELECTED else PILL_WEIGHT_NORMAL,
            false,
        )
    }

    private companion object {
        /**
         * The group and item share the value 1. Only the item id is checked on click.
         */
        const val ANALYSIS_TAB_MENU_GROUP = 1
        const val ANALYSIS_TAB_DELETE_ITEM = 1
        const val PILL_TEXT_SP = 14f
        /** Font weights for unselected and selected pills. */
        const val PILL_WEIGHT_NORMAL = 400
        const val PILL_WEIGHT_SELECTED = 590
        const val PILL_H_PADDING_DP = 12
        const val PILL_GAP_DP = 6
    }
}
