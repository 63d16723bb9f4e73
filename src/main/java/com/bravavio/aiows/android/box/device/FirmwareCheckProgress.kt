/*
 * Four firmware check states without data, in declaration order.
 */
package com.bravavio.aiows.android.box.device

enum class FirmwareCheckProgress {
    WAITING_FOR_VERSIONS,
    CHECKING,
    COMPLETE,
    FAILED,
}
