/*
 * Provides a bottom navigation bar with four fixed tabs, a microphone button placed over a central
 * gap, and a sliding selection indicator. The constructor inflates the layout and caches each
 * tab's views in `tabs`, which every later method reads. `onMeasure` switches the two tab groups
 * between side-by-side and stacked layouts according to the font scale, then `onLayout` shifts the
 * mic button and its halo onto the gap's center. `bind` stores the selected id and wires tab
 * clicks to the caller's callback. Clicking a tab changes no visual state itself; the host must
 * call `setSelectedId`, which recolors the tabs and can play the indicator slide.
 */
package com.bravavio.aiows.android.common.view

import android.content.Context
import android.content.res.ColorStateList
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.bravavio.aiows.android.R

import kotlin.math.ceil

/**
 * 底部导航：四个固定 tab，左右各两个，中间 navRecordGap 处放置麦克风按钮。
 * 布局在 widget_fig_bottom_nav.xml。
 */
class FigBottomNavView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    /**
     * Holds one tab's layout ids and its normal and active icons. The three view fields are filled
     * in `init` and stay null if an id is not found in the inflated layout.
     */
    private data class StaticTab(
        val id: String,
        val wrapId: Int,
        val iconId: Int,
        val labelId: Int,
        val iconRes: Int,
        val iconActiveRes: Int,
        var wrapView: View? = null,
        var iconView: ImageView? = null,
        var labelView: TextView? = null
    )

    /**
     * Order matters: `onMeasure` sums indices 0–1 into the left group's weight and indices 2–3
     * into the right group's, and `playTransientSlide` indexes this list.
     */
    private val tabs: List<StaticTab> = listOf(
        StaticTab(NAV_ID_HOME, R.id.navTabHome, R.id.navTabHomeIcon, R.id.navTabHomeLabel, R.drawable.ic_nav_home, R.drawable.ic_nav_home_active),
        StaticTab(NAV_ID_NOTE, R.id.navTabNote, R.id.navTabNoteIcon, R.id.navTabNoteLabel, R.drawable.ic_nav_note, R.drawable.ic_nav_note_active),
        StaticTab(NAV_ID_MEMORY, R.id.navTabMemory, R.id.navTabMemoryIcon, R.id.navTabMemoryLabel, R.drawable.ic_nav_memory, R.drawable.ic_nav_memory_active),
        StaticTab(NAV_ID_CHAT, R.id.navTabChat, R.id.navTabChatIcon, R.id.navTabChatLabel, R.drawable.ic_nav_chat, R.drawable.ic_nav_chat_active)
    )

    /** 最近一次 bind / setSelectedId 设定的选中 id。 */
    private var selectedId: String = ""
    private var onSelect: ((String) -> Unit)? = null

    /**
     * Inflating with attach set to true makes the children findable at once, so the lookups below
     * can run right after.
     */
    init {
        // 关闭裁剪，子 view 可超出自身边界绘制。
        LayoutInflater.from(context).inflate(R.layout.widget_fig_bottom_nav, this, true)
        clipChildren = false
        clipToPadding = false
        // These cached views are reused by `onMeasure`, `updateSelectionState` and
        // `getTabCenterInWindow`, so this loop must run before any of them.
        tabs.forEach { tab ->
            tab.wrapView = findViewById(tab.wrapId)
            tab.iconView = findViewById(tab.iconId)
            tab.labelView = findViewById(tab.labelId)
        }
    }

    /**
     * Layout params are rewritten before `super.onMeasure`, so the same measure pass already uses
     * the new orientation, weights and constraints.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 大字号时改为竖排。
        val stacked = resources.configuration.fontScale >= 1.8f
        val density = resources.displayMetrics.density
        // The label size is fixed in sp, so the width used for weights grows with the font scale:
        // at density 2 and font scale 1, 8sp measures as 16px.
        val labelSizeSp = 8f
        val labelSizePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            labelSizeSp,
            resources.displayMetrics
        )
        // At density 2, the padding is 4px and the minimum width is 88px. A label 30px wide gives
        // 34px, raised to 88px. A label 100px wide gives 104px.
        val horizontalPaddingPx = 2f * density
        val minTabWidthPx = 44f * density

        // 横排模式下，每个 wrap 的权重 = 标签文字宽度 + 内边距，且不小于最小 tab 宽度。
        val wrapWidths: List<Float> = tabs.map { tab ->
            val label = checkNotNull(tab.labelView)
            // Copying the paint sets the measuring text size without changing the size the label
            // actually draws with.
            val paint = TextPaint(label.paint).apply { textSize = labelSizePx }
            val text = label.text.toString()
            val measured = ceil(paint.measureText(text).toDouble()).toFloat()
            (measured + horizontalPaddingPx).coerceAtLeast(minTabWidthPx)
        }

        listOf(R.id.navGroupLeft, R.id.navGroupRight).forEach { groupId ->
            val group = findViewById<LinearLayout>(groupId)
            val targetOrientation = if (stacked) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            if (group.orientation != targetOrientation) {
                group.orientation = targetOrientation
            }
            val lp = group.layoutParams as LinearLayout.LayoutParams
            // 仅在权重值真正变化时才回写，避免每次 measure 都触发 relayout。
            val targetGroupWeight = if (stacked) 1f else {
                // 左组覆盖 tab[0..1]，右组覆盖 tab[2..3]。
                when (groupId) {
                    R.id.navGroupLeft -> wrapWidths[0] + wrapWidths[1]
                    else -> wrapWidths[2] + wrapWidths[3]
                }
            }
            // Floats are compared exactly here, so writing back the same computed value counts as
            // no change.
            if (lp.weight != targetGroupWeight) {
                lp.weight = targetGroupWeight
                group.layoutParams = lp
            }
        }
        // When stacked, each tab fills the group's width and wraps its height with no weight. Side
        // by side, each tab has zero width and takes its share through its weight.
        tabs.forEachIndexed { index, tab ->
            val wrap = checkNotNull(tab.wrapView)
            val lp = wrap.layoutParams as LinearLayout.LayoutParams
            val targetWidth = if (stacked) LayoutParams.MATCH_PARENT else 0
            val targetHeight = if (stacked) LayoutParams.WRAP_CONTENT else LayoutParams.MATCH_PARENT
            val targetWeight = if (stacked) 0f else wrapWidths[index]
            val shouldUpdate = lp.width != targetWidth || lp.height != targetHeight ||
                lp.weight != targetWeight
            if (shouldUpdate) {
                lp.width = targetWidth
                lp.height = targetHeight
                lp.weight = targetWeight
                wrap.layoutParams = lp
            }
        }
        // 麦克风按钮与光晕的约束随横竖排同步：竖排时在卡片内垂直居中，
        // 横排时贴父布局底部并留出底边距。
        listOf(R.id.micButton to 16, R.id.micHalo to 11).forEach { (viewId, bottomExtraDp) ->
            val view = findViewById<android.view.View>(viewId)
            val lp = view.layoutParams as LayoutParams
            val targetTopAnchor = if (stacked) R.id.bottomNavCard else LayoutParams.UNSET
            val targetBottomAnchor = if (stacked) R.id.bottomNavCard else LayoutParams.PARENT_ID
            val targetBottomMargin = if (stacked) 0 else (bottomExtraDp * density).toInt()
            val shouldUpdate = lp.topToTop != targetTopAnchor ||
                lp.bottomToBottom != targetBottomAnchor ||
                lp.bottomMargin != targetBottomMargin
            if (shouldUpdate) {
                lp.topToTop = targetTopAnchor
                lp.bottomToBottom = targetBottomAnchor
                lp.bottomMargin = targetBottomMargin
                view.layoutParams = lp
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * The offset is computed after the parent layout has placed children. Setting `translationX`
     * does not change `left`, so running this on every layout gives the same result each time.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // 读出 navRecordGap 的实际中心，用 translationX 把麦克风按钮与光晕的视觉中心对齐到该处。
        val navGap = findViewById<View>(R.id.navRecordGap)
        val gapLoc = IntArray(2).also(navGap::getLocationInWindow)
        val rootLoc = IntArray(2).also(::getLocationInWindow)
        // Converts the gap's window position to this view's coordinates. With the gap at window x
        // 300, this view at 0 and the gap 100 wide, the center is 350.
        val gapCenterX = (gapLoc[0] - rootLoc[0]) + navGap.width / 2f
        listOf(R.id.micButton, R.id.micHalo).forEach { viewId ->
            val mic = findViewById<View>(viewId)
            val micCenterX = mic.left + mic.width / 2f
            mic.translationX = gapCenterX - micCenterX
        }
    }

    /**
     * The click listeners call the `onSelect` passed here with the tab's id. They do not call
     * `setSelectedId`.
     */
    fun bind(selectedId: String, onSelect: (String) -> Unit) {
        this.selectedId = selectedId
        this.onSelect = onSelect
        tabs.forEach { tab ->
            tab.wrapView?.setOnClickListener { onSelect(tab.id) }
        }
        updateSelectionState()
    }

    /**
     * 外部同步选中状态：更新颜色，并在新旧 tab 都存在且不同时播放一次指示器滑动动画。
     */
    fun setSelectedId(id: String) {
        // Re-selecting the current id does nothing, so no recolor or animation happens.
        if (id == selectedId) return
        // The result is -1 when the previous id is not a tab, for example the initial empty
        // string, so the first real selection plays no slide.
        val fromIdx = tabs.indexOfFirst { it.id == selectedId }
        selectedId = id
        val toIdx = tabs.indexOfFirst { it.id == selectedId }
        updateSelectionState()
        if (fromIdx >= 0 && toIdx >= 0 && fromIdx != toIdx) {
            playTransientSlide(fromIdx, toIdx)
        }
    }

    /**
     * Tab 间切换时播放一次性的游动动画：指示器从老 tab 中心淡入并移动到新 tab 中心，
     * 到位后淡出。
     * 前提：卡片已 layout 完毕（getLocationInWindow 可用）；否则不播放。
     *
     * 重入：每次调用前先 cancel 掉指示器的上一段动画，避免快速连续切 tab 时
     * 上一段的淡出 end action 把后来设的 x/y/alpha 覆盖掉。
     */
    private fun playTransientSlide(fromIdx: Int, toIdx: Int) {
        // Returns silently if a view is missing or if the card or either tab has not been laid out
        // yet.
        val card = findViewById<FrameLayout?>(R.id.bottomNavCard) ?: return
        val indicator = findViewById<View?>(R.id.bottomNavIndicator) ?: return
        val fromWrap = findViewById<View?>(tabs[fromIdx].wrapId) ?: return
        val toWrap = findViewById<View?>(tabs[toIdx].wrapId) ?: return
        if (fromWrap.width == 0 || toWrap.width == 0 || card.width == 0) return

        val cardLoc = IntArray(2).also { card.getLocationInWindow(it) }
        val indicatorW = indicator.layoutParams.width.toFloat()
        fun wrapCenterX(v: View): Float {
            val l = IntArray(2).also { v.getLocationInWindow(it) }
            // Returns the indicator's left translation inside the card. For a wrap at window x
            // 120, the card at 20, a wrap 100 wide and an indicator 40 wide, the result is 100 +
            // 50 − 20 = 130.
            return (l[0] - cardLoc[0]) + v.width / 2f - indicatorW / 2f
        }
        fun wrapCenterY(v: View): Float {
            val l = IntArray(2).also { v.getLocationInWindow(it) }
            // For a wrap starting at the card top with height 80, an indicator 40 high and a card
            // 80 high, the result is 0 + 40 − 20 − 20 = 0. Here the extra term cancels the
            // centering offset.
            val cardExtraH = (card.height - indicator.height) / 2f
            return (l[1] - cardLoc[1]) + v.height / 2f - indicator.height / 2f - cardExtraH
        }
        val fromCx = wrapCenterX(fromWrap)
        val toCx = wrapCenterX(toWrap)
        val fromCy = wrapCenterY(fromWrap)
        val toCy = wrapCenterY(toWrap)

        // cancel 上一段进行中的动画，避免上一段的淡出 end action 在本段期间跑回来把 alpha 覆盖成 0。
        indicator.animate().cancel()
        // 每次都从老 tab 中心重新起跳。
        indicator.translationX = fromCx
        indicator.translationY = fromCy
        indicator.alpha = 0f
        // The indicator fades in while moving for 240ms, then the end action fades it out over
        // 160ms, about 400ms in total. Calling `cancel` above keeps that end action from firing
        // later.
        indicator.animate()
            .alpha(1f)
            .translationX(toCx)
            .translationY(toCy)
            .setDuration(240L)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction {
                indicator.animate().alpha(0f).setDuration(160L).start()
            }
            .start()
    }

    /**
     * Colors are read from resources on every call. Tabs whose icon or label view is missing are
     * skipped and keep their old look.
     */
    private fun updateSelectionState() {
        val inactiveColor = ContextCompat.getColor(context, R.color.color_nav_inactive)
        val activeColor = ContextCompat.getColor(context, R.color.color_text_title)
        for (tab in tabs) {
            val iv = tab.iconView ?: continue
            val lb = tab.labelView ?: continue
            if (tab.id == selectedId) {
                iv.setImageResource(tab.iconActiveRes)
                // 激活图标颜色由资源自身决定，tint 置 null 避免被平涂成单色。
                iv.imageTintList = null
                lb.setTextColor(activeColor)
            } else {
                iv.setImageResource(tab.iconRes)
                // Inactive icons are tinted flat with the inactive color, unlike active ones,
                // which keep their own colors.
                iv.imageTintList = ColorStateList.valueOf(inactiveColor)
                lb.setTextColor(inactiveColor)
            }
        }
    }

    /**
     * Passing null clears the listener. Nothing happens if the mic button is missing.
     */
    fun setMicClickListener(listener: OnClickListener?) {
        findViewById<View?>(R.id.micButton)?.setOnClickListener(listener)
    }

    /**
     * 切换麦克风按钮的 loading 状态。loading 期间：
     *  - 麦克风按钮不可点击
     *  - 麦克风图标隐藏，显示进度条
     */
    fun setMicLoading(loading: Boolean) {
        // If any of the three views is missing, the method returns before changing anything.
        val button = findViewById<View?>(R.id.micButton) ?: return
        val icon = findViewById<View?>(R.id.micButtonIcon) ?: return
        val progress = findViewById<View?>(R.id.micButtonProgress) ?: return
        button.isClickable = !loading
        button.isEnabled = !loading
        // The icon becomes `INVISIBLE`, so it keeps its space. The progress bar becomes `GONE`
        // when hidden.
        icon.visibility = if (loading) View.INVISIBLE else View.VISIBLE
        progress.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * Returns the tab center in window pixels, or null for an unknown id, a missing view or a tab
     * not yet laid out. Integer division truncates: a width of 101 adds 50.
     */
    fun getTabCenterInWindow(id: String): IntArray? {
        val tab = tabs.firstOrNull { it.id == id } ?: return null
        val wrap = tab.wrapView ?: return null
        if (wrap.width == 0 || wrap.height == 0) return null
        val loc = IntArray(2)
        wrap.getLocationInWindow(loc)
        return intArrayOf(
            loc[0] + wrap.width / 2,
            loc[1] + wrap.height / 2
        )
    }

    /**
     * These ids are both the `tabs` keys and the values passed to the tab-click callback.
     */
    companion object {
        const val NAV_ID_HOME = "home"
        const val NAV_ID_NOTE = "note"
        const val NAV_ID_MEMORY = "memory"
        const val NAV_ID_CHAT = "chat"
    }
}
