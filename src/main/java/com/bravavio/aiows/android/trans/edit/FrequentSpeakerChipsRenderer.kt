/*
 * Rebuilds a row of tappable speaker chips from a suggestion list on every call, discarding
 * whatever was drawn before. The theme ripple and the density-scaled sizes are resolved once per
 * call and shared by all chips. Each chip is a horizontal layout holding an initial-letter avatar
 * circle followed by a name label. Tapping a chip hands its own suggestion back through the
 * callback.
 */
package com.bravavio.aiows.android.trans.edit

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bravavio.aiows.android.R

/**
 * Renders the frequent-speaker chip strip into [container]: one inline
 * avatar+name chip per `items` entry, each tapping [onPick] with its
 * suggestion. [section]'s visibility follows emptiness. This object owns
 * measurement + drawing only.
 */
object FrequentSpeakerChipsRenderer {

    fun render(
        container: ViewGroup,
        section: View,
        items: List<SpeakerContactSuggestion>,
        onPick: (SpeakerContactSuggestion) -> Unit,
    ) {
        val ctx = container.context
        // Clearing first makes repeated calls replace the chips instead of appending to them, and
        // an empty list leaves the container empty.
        container.removeAllViews()
        section.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        if (items.isEmpty()) return
        // Theme ripple as foreground, when the theme provides one.
        val tv = TypedValue()
        // A zero result means no ripple was resolved, so the later check skips setting a
        // foreground.
        val ripple = if (ctx.theme.resolveAttribute(
                android.R.attr.selectableItemBackground, tv, true)) tv.resourceId else 0
        val density = ctx.resources.displayMetrics.density
        // Sizes are dp values converted to pixels and truncated; at density 2.5, 14dp gives 35px
        // and 22dp gives 55px.
        val padH = (14 * density).toInt()
        val chipHeight = (32 * density).toInt()
        val avatarSize = (22 * density).toInt()
        for (item in items) {
            val chip = LinearLayout(ctx)
            chip.orientation = LinearLayout.HORIZONTAL
            chip.gravity = Gravity.CENTER_VERTICAL
            chip.background = ContextCompat.getDrawable(ctx, R.drawable.bg_fig_speaker_chip)
            chip.isClickable = true
            chip.isFocusable = true
            if (ripple != 0) {
                chip.foreground = ContextCompat.getDrawable(ctx, ripple)
            }
            chip.setPaddingRelative(padH, 0, padH, 0)
            chip.contentDescription = item.name
            chip.setOnClickListener { onPick(item) }

            val avatar = TextView(ctx)
            // An empty name yields an empty avatar circle.
            avatar.text = item.name.take(1).uppercase()
            avatar.textSize = 11f
            avatar.gravity = Gravity.CENTER
            // The avatar is hidden from accessibility because the chip's content description
            // already reads out the full name.
            avatar.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            avatar.setTextColor(ContextCompat.getColor(ctx, R.color.color_text_title))
            avatar.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0xFFE5EAF4.toInt())
            }
            chip.addView(avatar, LinearLayout.LayoutParams(avatarSize, avatarSize).apply {
                marginEnd = (6 * density).toInt()
            })

            val nameView = TextView(ctx)
            nameView.text = item.name
            nameView.setTextColor(ContextCompat.getColor(ctx, R.color.color_text_title))
            nameView.textSize = 14f
            nameView.includeFontPadding = false
            // Only the self entry's name is drawn in bold.
            if (item.isSelf) {
                nameView.setTypeface(nameView.typeface, Typeface.BOLD)
            }
            chip.addView(nameView)

            // Chips wrap their width but all share one fixed pixel height.
            container.addView(chip, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, chipHeight))
        }
    }
}
