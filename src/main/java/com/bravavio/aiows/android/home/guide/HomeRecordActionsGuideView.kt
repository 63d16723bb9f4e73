package com.bravavio.aiows.android.home.guide

import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.bravavio.aiows.android.databinding.ViewHomeRecordActionsGuideBinding

/**
 * Overlay of the home "record actions" guide: a glow around the target card, a pulse on it and the
 * coach mark with its "got it" button under it. Hidden until [showFor].
 */
class HomeRecordActionsGuideView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val binding = ViewHomeRecordActionsGuideBinding.inflate(LayoutInflater.from(context), this)
    private var onAcknowledge: (() -> Unit)? = null

    init {
        visibility = GONE
        binding.guideGotItTouch.setOnClickListener { onAcknowledge?.invoke() }
    }

    fun setOnAcknowledge(listener: (() -> Unit)?) {
        onAcknowledge = listener
    }

    /** Shows the guide around [bounds] (in this view's coordinates); [animated] runs the pulse. */
    fun showFor(bounds: RectF, animated: Boolean) {
        visibility = VISIBLE
        place(bounds)
        binding.guidePulse.start(animated)
    }

    fun reposition(bounds: RectF) {
        place(bounds)
    }

    fun hide() {
        binding.guidePulse.stop()
        binding.guideHighlight.setTargetRect(null)
        visibility = GONE
    }

    private fun place(bounds: RectF) {
        binding.guideHighlight.setTargetRect(bounds)
        val pulse = binding.guidePulse
        pulse.translationX = bounds.centerX() - pulse.width / 2f
        pulse.translationY = bounds.centerY() - pulse.height / 2f
        binding.guideCoachMark.translationY = bounds.bottom + binding.guideHighlight.getGlowPadding()
    }
}
