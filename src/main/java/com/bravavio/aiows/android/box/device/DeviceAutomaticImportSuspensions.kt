/*
 * Each suspend call stores a random UUID token against its Scope. resume removes a token only when
 * it is held for that exact scope.
 */
package com.bravavio.aiows.android.box.device

import java.util.UUID

/** Tracks suspension tokens; a scope is blocked while any of its tokens is outstanding. */
class DeviceAutomaticImportSuspensions {
    data class Scope(
        val key: String,
        val epoch: Long,
        val bindingId: Int,
    )

    private val tokens = linkedMapOf<UUID, Scope>()

    @Synchronized
    fun suspend(scope: Scope): UUID =
        UUID.randomUUID().also { tokens[it] = scope }

    fun resume(scope: Scope, token: UUID): Boolean =
        synchronized(this) {
            // A token held for another scope is left in place.
            if (tokens[token] != scope) return@synchronized false
            tokens.remove(token)
            true
        }

    @Synchronized
    fun blocks(scope: Scope): Boolean =
        tokens.values.any { it == scope }
}
