/*
 * The two recording modes a card device can report: room or call.
 */
package com.bravavio.aiows.android.box.device

enum class CardDeviceRecordingMode {
    ROOM,
    CALL,
}
