/*
 * Two kinds of USB request, QUERY and SET, carrying no data.
 */
package com.bravavio.aiows.android.box.device

internal enum class DeviceUsbRequestKind {
    QUERY,
    SET,
}
