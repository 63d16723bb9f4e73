/*
 * Parcelable mcu and wifi strings, both defaulting to empty.
 */
package com.bravavio.aiows.android.common.network.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class FirmwareSourceMatch(
    val mcu: String = "",
    val wifi: String = "",
) : Parcelable
