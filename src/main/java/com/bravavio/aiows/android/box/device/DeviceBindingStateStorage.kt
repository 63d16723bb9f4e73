/*
 * Key-value persistence contract for binding state, holding strings and string sets.
 */
package com.bravavio.aiows.android.box.device

interface DeviceBindingStateStorage {
    fun read(key: String): String?

    fun readAll(): Map<String, String>

    fun write(key: String, value: String?): Boolean

    /**
     * Reports failure unless an implementation overrides it.
     */
    fun writeAll(values: Map<String, String?>): Boolean = false

    fun remove(key: String): Boolean

    fun readStringSet(key: String): Set<String>

    fun writeStringSet(key: String, values: Set<String>): Boolean
}
