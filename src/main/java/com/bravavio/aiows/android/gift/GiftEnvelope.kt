/*
 * Response wrapper holding a success flag and an optional snapshot, which default to false and
 * null.
 */
package com.bravavio.aiows.android.gift

data class GiftEnvelope(val success: Boolean = false, val data: GiftSnapshot? = null)
