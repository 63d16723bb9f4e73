/*
 * Maps numeric recording-source codes to enum entries, either by wire value or by device type.
 */
package com.bravavio.aiows.android.common.network.bean

/**
 * 录音来源：1 Card（智能卡片）、2 App（APP/手机）、3 Band（手环）。
 */
enum class RecordingSource(val wireValue: Int) {
    CARD(1),
    APP(2),
    BAND(3);

    companion object {
        fun fromWire(value: Int?): RecordingSource? =
            entries.firstOrNull { it.wireValue == value }

        /**
         * 设备类型映射：1 -> [CARD]，3 -> [BAND]，其余为 null。
         */
        fun fromDeviceType(value: Int?): RecordingSource? = when (value) {
            1 -> CARD
            3 -> BAND
            else -> null
        }
    }
}
