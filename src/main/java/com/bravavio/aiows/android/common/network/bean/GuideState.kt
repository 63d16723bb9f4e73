/*
 * Records one guide's state string at a given integer version.
 */
package com.bravavio.aiows.android.common.network.bean

data class GuideState(
    val guide: String,
    val version: Int,
    val state: String
)
