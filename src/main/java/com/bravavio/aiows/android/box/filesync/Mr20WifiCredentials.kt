/*
 * Pairs a Wi-Fi SSID with its password as one value.
 */
package com.bravavio.aiows.android.box.filesync

data class Mr20WifiCredentials(val ssid: String, val password: String)
