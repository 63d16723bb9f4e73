/*
 * Draws a tinted, blurred rounded rectangle a little below a target rectangle, then erases the
 * target area itself, so only a soft glow around the target remains and whatever lies beneath the
 * view shows through the hole. Callers pass the rectangle in this view's coordinates through
 * setTargetRect, and nothing is drawn while no rectangle is set.
 */
package com.bravavio.aiows.android.home.guide

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.bravavio.aiows.android.R
import kotlin.math.roundToInt

/**
 * 新手引导：用模糊光晕突出记录操作按钮，目标区域镂空以露出真实内容。
 */
class HomeRecordActionsGuideHighlightView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var target: RectF? = null

    /**
     * The glow and the cut-out share this corner radius, so the hole has the same shape as the
     * glow.
     */
    private val corner = resources.getDimension(R.dimen.home_record_actions_guide_corner)
    private val blur = resources.getDimension(R.dimen.home_record_actions_guide_glow_blur)
    private val glowDy = resources.getDimension(R.dimen.home_record_actions_guide_glow_dy)

    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ColorUtils.setAlphaComponent(
            ContextCompat.getColor(context, R.color.home_record_actions_guide_glow),
            GLOW_ALPHA
        )
        maskFilter = BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL)
    }

    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    /** 光晕向外扩的 padding（px） */
    private val glowPadding = (GLOW_PADDING_DP * resources.displayMetrics.density)
        .roundToInt()

    init {
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        // Because the view is neither clickable nor focusable, touches and focus go to the views
        // below the overlay.
        isClickable = false
        isFocusable = false
    }

    /**
     * Glow padding in pixels is 21 dp times the display density, rounded; for example, density 2.0
     * gives 42 px. onDraw does not apply it, so callers read it here.
     */
    fun getGlowPadding(): Int = glowPadding

    fun setTargetRect(rect: RectF?) {
        // RectF equality compares coordinates, so setting an equal rectangle skips the redraw, and
        // null clears the highlight.
        if (target == rect) return
        // Stores a copy, so later changes to the caller's RectF do not move the highlight without
        // a redraw.
        target = rect?.let { RectF(it) }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val target = target ?: return

        // The offscreen layer limits the CLEAR paint below to the glow just drawn.
        val save = canvas.saveLayer(null, null)

        val glowRect = RectF(target)
        // Only the glow is shifted down by glowDy, while the cut-out stays on the target, so more
        // glow shows below the target than above it.
        glowRect.offset(0f, glowDy)
        canvas.drawRoundRect(glowRect, corner, corner, glowPaint)
        // 清除目标区域，只留下其周围的光晕
        canvas.drawRoundRect(target, corner, corner, clearPaint)

        canvas.restoreToCount(save)
    }

    companion object {
        private const val GLOW_ALPHA = 46
        private const val GLOW_PADDING_DP = 21f
    }
}
