/*
 * Key-value int storage behind ResumeDevicePointerStore; writes and removals report success.
 */
package com.bravavio.aiows.android.box.device

internal interface ResumeDevicePointerStorage {

    fun getInt(key: String): Int?

    fun putInt(key: String, value: Int): Boolean

    fun remove(key: String): Boolean
}
