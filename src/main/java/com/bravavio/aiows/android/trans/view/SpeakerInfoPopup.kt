/*
 * Wraps a focusable, outside-touchable PopupWindow around an inflated speaker-info layout. Callers
 * reveal its optional parts and then drop it under an anchor view. showBody and showSections only
 * make views visible, and nothing hides them again, so parts shown once stay shown on later
 * showBelow calls of the same instance. showBelow sizes the popup to the screen width minus a
 * margin on each side before showing it.
 */
package com.bravavio.aiows.android.trans.view

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

import com.bravavio.aiows.android.R

/** 说话人标识说明的轻量浮层。 */
class SpeakerInfoPopup(private val context: Context) {
  private val content: View =
    LayoutInflater.from(context).inflate(R.layout.popup_fig_speaker_info, null, false)

  private val popup =
    PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
      .apply {
        setBackgroundDrawable(ColorDrawable(0))
        // 12dp of elevation converted to pixels, for example 36px at density 3.
        elevation = 12f * context.resources.displayMetrics.density
        isOutsideTouchable = true
      }

  fun showBody(text: CharSequence) {
    content.findViewById<TextView>(R.id.figSpeakerInfoBody).also {
      it.visibility = View.VISIBLE
      it.text = text
    }
  }

  fun showSections() {
    content.findViewById<View>(R.id.figSpeakerInfoTitle).visibility = View.VISIBLE
    content.findViewById<View>(R.id.figSpeakerInfoSections).visibility = View.VISIBLE
  }

  fun showBelow(anchor: View) {
    // At density 3 on a 1080px-wide screen the margin is 60px and the width is 960px, and the -60
    // x offset starts the popup 60px before the anchor's start edge.
    val margin = (MARGIN_DP * context.resources.displayMetrics.density).toInt()
    val width = context.resources.displayMetrics.widthPixels - margin * 2
    popup.width = width
    popup.showAsDropDown(anchor, -margin, 0, Gravity.START)
  }

  fun dismiss() = popup.dismiss()

  private companion object {
    @Deprecated("容器左右仅 16dp，内容由说明文字自带边距居中。")
    const val MARGIN_DP = 20
  }
}
