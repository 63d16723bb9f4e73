/*
 * Inflates its layout into itself once. show and hide only switch visibility, so text set earlier
 * survives being hidden and shown again.
 */
package com.bravavio.aiows.android.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.StringRes
import com.bravavio.aiows.android.databinding.ViewLoadingStateBinding

/** A spinner with a line of text below it, shown over a screen while its data loads. */
class LoadingStateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The two-argument inflate attaches the layout's views directly to this frame.
     */
    private val binding = ViewLoadingStateBinding.inflate(LayoutInflater.from(context), this)

    fun setLoadingText(@StringRes resId: Int) {
        binding.loadingText.setText(resId)
        // Setting text also reveals the text view, so until text is set, the layout's own
        // visibility for it applies.
        binding.loadingText.visibility = View.VISIBLE
    }

    fun show() {
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }
}
