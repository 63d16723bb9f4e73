/*
 * Serializable envelope with a success flag, a replaceable data payload and an optional error.
 */
package com.bravavio.aiows.android.common.network.bean

import java.io.Serializable

data class CardResponse(
    val success: Boolean,
    var data: UpdateData,
    val error: Error? = null,
) : Serializable
