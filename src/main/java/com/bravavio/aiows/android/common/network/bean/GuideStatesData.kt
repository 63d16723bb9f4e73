/*
 * Holds the list of guide states, which may be null rather than empty.
 */
package com.bravavio.aiows.android.common.network.bean

data class GuideStatesData(
    val states: List<GuideState>?
)
