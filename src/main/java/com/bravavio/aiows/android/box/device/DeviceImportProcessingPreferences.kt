/*
 * Keeps a per-key local-only flag through injected read and commit functions, guarding each write
 * with a "<key>_pending" marker. Keys whose write failed stay in an in-memory set until a later
 * write succeeds.
 */
package com.bravavio.aiows.android.box.device

internal class DeviceImportProcessingPreferences(
    private val read: (String) -> Boolean?,
    private val commit: (String, Boolean) -> Boolean,
) {
    // Keys whose last write has not been fully committed; they are treated as local-only.
    private val failed = linkedSetOf<String>()

    @Synchronized
    fun localOnly(key: String, confirmedHistory: Boolean? = null): Boolean =
        if (key in failed) true
        else runCatching {
            val persisted = read(key)
            val pending = read("${key}_pending") == true
            // A pending marker wins, then confirmedHistory overrides the stored value, and the
            // default is false.
            pending || (confirmedHistory ?: persisted ?: false)
        }.getOrDefault(true)

    @Synchronized
    fun explicitChoice(key: String): Boolean? = runCatching {
        // Null when the key failed, is pending or unset, or when reading throws.
        read(key).takeUnless { key in failed || read("${key}_pending") == true }
    }.getOrNull()

    @Synchronized
    fun migrationRuntimeReady(key: String): Boolean = key !in failed

    @Synchronized
    fun write(key: String, localOnly: Boolean): Boolean {
        // The key is marked failed first, so a throw or false commit leaves it failed.
        failed += key
        val persisted = runCatching {
            commit("${key}_pending", true) &&
                commit(key, localOnly) &&
                commit("${key}_pending", false)
        }.getOrDefault(false)
        // On failure the pending marker is set again so later reads report local-only.
        if (persisted) failed -= key else runCatching { commit("${key}_pending", true) }
        return persisted
    }
}
