/*
 * Card reply wrapper; Java serialization also needs data and error serializable.
 */
package com.bravavio.aiows.android.common.network.bean

import java.io.Serializable

data class CardVoResponse(
    val success: Boolean,
    var data: CardVo,
    val error: Error? = null,
) : Serializable
