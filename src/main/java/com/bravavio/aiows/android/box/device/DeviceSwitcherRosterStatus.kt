/*
 * Status shown beside the device switcher list, as chosen by DeviceSwitcherRoster.status().
 */
package com.bravavio.aiows.android.box.device

enum class DeviceSwitcherRosterStatus {
    NONE,
    LOADING,
    LOAD_FAILED,
    REFRESH_FAILED,
}
