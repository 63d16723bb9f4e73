/*
 * Key-value storage interface; put takes one string pair and one int pair in a single call.
 */
package com.bravavio.aiows.android.box.device

interface ActiveDeviceStorage {
    fun getString(key: String): String?

    fun getInt(key: String): Int?

    fun put(
        stringValue: Pair<String, String>,
        intValue: Pair<String, Int>,
    ): Boolean

    fun remove(vararg keys: String): Boolean
}
