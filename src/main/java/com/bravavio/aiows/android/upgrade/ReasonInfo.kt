/*
 * Holds a reason's code, log key and message resource, and builds the message text shown to the
 * user.
 */
package com.bravavio.aiows.android.upgrade

import android.content.Context

internal data class ReasonInfo(
  val code: Int?,
  val logKey: String,
  val messageRes: Int,
  val recoverablePaused: Boolean = false,
  val formatsCode: Boolean = false,
) {
  /**
   * When formatsCode is set, a null code is formatted as 0.
   */
  fun message(context: Context): String =
    if (formatsCode) context.getString(messageRes, code ?: 0) else context.getString(messageRes)
}
