/*
 * Renders a person profile into a vertical LinearLayout by clearing it and appending TextViews in
 * a fixed section order: identity note, recent progress, overview entries, related business, then
 * a collapsible timeline. bind drives the whole pass. bindText creates and appends one styled
 * TextView for each non-blank string and returns it so the caller can attach behaviour. bindEvents
 * expands an event list into heading, optional recorded-on date and body rows. The expanded flag
 * is not stored here, so the timeline only opens or closes when the caller calls bind again after
 * toggle fires.
 */
package com.bravavio.aiows.android.memory.view

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.memory.network.bean.PersonProfile
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 人物主体页 Profile 呈现。数据结构见 [com.bravavio.aiows.android.memory.network.bean.PersonProfile]。
 * 板块固定顺序：① identity → ② recent_progress → ③ overview →
 * ④ related_business →（可折叠）⑤ timeline。
 */
object PersonProfileViewBinder {

    /**
     * 用 [profile] 的 identity/recent_progress/overview/related_business/timeline 填充 [container]。
     * [expanded] 决定 ⑤ 是否展开；展开状态由调用方持有，[toggle] 在用户
     * 点击 ⑤ 标题时回调。
     */
    fun bind(
        container: LinearLayout,
        profile: PersonProfile,
        expanded: Boolean,
        toggle: () -> Unit,
    ) {
        // Clearing first lets bind be called repeatedly: rebinding after a toggle rebuilds the
        // list instead of appending a second copy.
        container.removeAllViews()

        // ① identity 旁注。
        bindText(container, profile.identity?.text)

        // ② 近况：recent_progress，每条可带记录时间。
        val recent = profile.recentProgress.orEmpty().filter { !it.text.isNullOrBlank() }
        // The section heading appears only when at least one entry has non-blank text, so a list
        // of blank entries adds nothing.
        if (recent.isNotEmpty()) {
            bindText(container, container.context.getString(R.string.profile_recent_progress), heading = true)
            bindEvents(container, recent)
        }

        // ③ 速览：每条标题 + 正文。
        profile.overview.orEmpty().filter { !it.text.isNullOrBlank() }.forEach { ov ->
            bindText(container, ov.heading, heading = true)
            // bindText skips a null or blank heading, so an overview entry can show its body text
            // alone.
            bindText(container, ov.text)
        }

        // ④ 相关业务：只保留有 relation 的条目，名称 + 关系。
        val business = profile.relatedBusiness.orEmpty().filter { !it.relation.isNullOrBlank() }
        // Entries are kept by relation, not by name; an entry with a blank name shows only its
        // relation line.
        if (business.isNotEmpty()) {
            bindText(container, container.context.getString(R.string.profile_related_business), heading = true)
            business.forEach { b ->
                bindText(container, b.name, heading = true)
                bindText(container, b.relation)
            }
        }

        // ⑤ 历次变化：可折叠，点击标题展开/收起；标题行至少 48dp 高以扩大点击目标。
        val timeline = profile.timeline.orEmpty().filter { !it.text.isNullOrBlank() }
        if (timeline.isNotEmpty()) {
            // Because of the ?. call, a blank resource string would add no heading row and leave
            // no way to toggle the timeline.
            bindText(container, container.context.getString(R.string.profile_timeline), heading = true)?.apply {
                minimumHeight = 48.dp(container)
                isClickable = true
                isFocusable = true
                // The description names the action a tap will perform, so it switches with
                // expanded.
                contentDescription = context.getString(
                    if (expanded) R.string.profile_timeline_collapse
                    else R.string.profile_timeline_expand,
                )
                // Only the callback runs here; nothing redraws until the caller rebinds with the
                // new state.
                setOnClickListener { toggle() }
            }
            // When collapsed, only the heading row is added.
            if (expanded) {
                bindEvents(container, timeline)
            }
        }

        // The container is made visible even when every section was empty and it has no children.
        container.visibility = View.VISIBLE
    }

    /** 追加一行正文到 [root]；空白返回 null。[heading] 为 true 时用加粗标题样式。 */
    private fun bindText(root: LinearLayout, text: String?, heading: Boolean = false): TextView? {
        if (text.isNullOrBlank()) return null
        val tv = TextView(root.context).apply {
            this.text = text
            textSize = if (heading) 16f else 15f
            setTextColor(ContextCompat.getColor(context, R.color.color_text_title2))
            // BOLD is applied on top of the TextView's current typeface rather than replacing the
            // font family.
            if (heading) setTypeface(typeface, Typeface.BOLD)
            setLineSpacing(0f, 1.2f)
        }
        // Headings get a 14dp top margin to separate sections, while body lines get 4dp to stay
        // close to their heading.
        root.addView(tv, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = (if (heading) 14 else 4).dp(root) })
        return tv
    }

    /** 渲染一组可选带标题的事件行（近况/历次变化共用）；每条事件可带记录时间。 */
    private fun bindEvents(root: LinearLayout, events: List<PersonProfile.Event>) {
        // The list is filtered again here, so callers may pass unfiltered lists; for the lists
        // bind passes, this filter removes nothing.
        events.filter { !it.text.isNullOrBlank() }.forEach { event ->
            bindText(root, event.heading, heading = true)
            // observedAt must parse as an ISO-8601 instant and is shown as a date in the device's
            // zone, so an instant late in the UTC day can show the next calendar date in a zone
            // ahead of UTC.
            event.observedAt?.let { iso ->
                val label = runCatching {
                    DateTimeFormatter.ISO_LOCAL_DATE.format(
                        Instant.parse(iso).atZone(ZoneId.systemDefault()),
                    )
                }.getOrNull()
                if (label != null) {
                    bindText(root, root.context.getString(R.string.profile_recorded_on, label))
                }
            }
            bindText(root, event.text)
        }
    }

    /**
     * The result is truncated toward zero: 48 at density 2.75 gives 132 pixels, and 14 at 1.5
     * gives 21.
     */
    private fun Int.dp(view: View): Int = (this * view.resources.displayMetrics.density).toInt()
}
