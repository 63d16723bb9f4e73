/*
 * Groups a string key with label, pill-label and icon resource ids for one analysis component.
 */
package com.bravavio.aiows.android.trans.view

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class StandardAnalysisComponent(
  val key: String,
  @StringRes val labelRes: Int,
  @StringRes val pillLabelRes: Int,
  @DrawableRes val iconRes: Int,
)
