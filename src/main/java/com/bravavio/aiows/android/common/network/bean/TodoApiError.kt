/*
 * Carries an error code and message, both empty by default, as a ResultEnvelopeError.
 */
package com.bravavio.aiows.android.common.network.bean

import com.bravavio.aiows.android.common.network.ResultEnvelopeError

data class TodoApiError(
  override val code: String = "",
  override val message: String = ""
) : ResultEnvelopeError
