/*
 * Three route choices for a file; the enum holds no behaviour itself.
 */
package com.bravavio.aiows.android.box.filesync

enum class FileRoute {
    BLE_ONLY,
    BLE_UPGRADABLE,
    DIRECT_WIFI
}
