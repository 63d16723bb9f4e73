/*
 * Resolves and draws the recording-source icon in a home card header. bindRecordingSource maps a
 * source to a label and drawable, then styleHomeRecordingSource turns the icon into a padded,
 * raised badge for a known source or a bare icon for null, and shifts the meta row and title to
 * match.
 */
package com.bravavio.aiows.android.home.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.bean.RecordingSource
import com.bravavio.aiows.android.home.bean.HomeCardTask

import kotlin.math.roundToInt

/** 录音来源解析（localPhoneHold → cardVo.recordingSource → cardFileInfoEntity.sourceDeviceType）+ 首页头部来源图标外观。 */
fun HomeCardTask.Card.homeRecordingSource(): RecordingSource? =
  if (localPhoneHold != null) RecordingSource.APP
  else RecordingSource.fromWire(cardVo?.recordingSource)
    ?: RecordingSource.fromDeviceType(cardFileInfoEntity?.sourceDeviceType)

fun bindRecordingSource(root: View, source: RecordingSource?) {
  val img = root.findViewById<ImageView>(R.id.leftImg) ?: return
  // A null source still gets an icon and the unknown-source text, and the styling below treats it
  // as unknown.
  val (label, res) = when (source) {
    RecordingSource.APP -> root.context.getString(R.string.filter_source_phone) to R.drawable.ic_home_recording_source_phone
    RecordingSource.CARD -> "Card" to R.drawable.ic_home_recording_source_card
    RecordingSource.BAND -> "Bond" to R.drawable.ic_home_recording_source_bond
    null -> root.context.getString(R.string.filter_source_unknown) to R.drawable.ic_recording_source_app
  }
  styleHomeRecordingSource(root, img, known = source != null)
  img.setImageResource(res)
  img.contentDescription = label
}

fun styleHomeRecordingSource(root: View, image: ImageView, known: Boolean) {
  val resources = root.resources
  val density = resources.displayMetrics.density
  // Sizes are dp scaled by density; at density 2.75 the padding is 6 × 2.75 = 16.5, rounded to 17
  // px, and the start margin below is 33 px when known or 44 px when unknown.
  val paddingPx = if (known) (6f * density).roundToInt() else 0
  image.clearColorFilter()
  image.setBackgroundResource(
    if (known) R.drawable.bg_home_recording_source else 0
  )
  image.setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
  image.elevation = if (known) 3f * density else 0f
  image.outlineAmbientShadowColor = 0xff2e63f2.toInt()
  image.outlineSpotShadowColor = 0xff2e63f2.toInt()

  val startMarginPx = ((if (known) 12f else 16f) * density).roundToInt()
  listOf(R.id.cardMetaRow, R.id.card_title).forEach { id ->
    root.findViewById<View>(id)?.let { target ->
      val layoutParams = target.layoutParams as ViewGroup.MarginLayoutParams
      layoutParams.marginStart = startMarginPx
      target.layoutParams = layoutParams
    }
  }
}
