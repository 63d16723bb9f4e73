/*
 * Enumerates the five admission states for a Wi-Fi control operation.
 */
package com.bravavio.aiows.android.box.filesync

enum class Mr20WifiControlAdmission { CURRENT, PAYLOAD_ONLY, CONTROL_UNAVAILABLE, OWNER_CHANGED, SYSTEM_BLOCKED }
