package com.bravavio.aiows.android.home.data

import com.bravavio.aiows.android.common.network.bean.CardsResponse

/**
 * The first page to show, and whether a re-check confirmed that it holds no real cards (only then
 * may it replace cached cards).
 */
data class HomeFirstPageResolution(
    val response: CardsResponse,
    val confirmedEmpty: Boolean,
)
