/*
 * Keeps one versioned consent receipt in a pluggable Persistence, with every access serialized on
 * one lock. choose writes a receipt and reads it back to confirm it. If that check fails, a flag
 * makes record return null and isAbsent return false until a later write is confirmed.
 */
package com.bravavio.aiows.android.common.privacy

import java.util.UUID

class MainPrivacyConsent(
    private val persistence: Persistence,
    private val now: () -> Long = { System.currentTimeMillis() }
) {
    companion object {
        const val VERSION = 1
    }

    enum class Source {
        EMAIL_CONTINUE,
        SMS_CONTINUE,
        GOOGLE_CONTINUE,
        APPLE_CONTINUE,
        FOREGROUND_CONFIRMATION
    }

    data class Receipt(
        val version: Int,
        val accepted: Boolean,
        val id: String,
        val atMillis: Long,
        val source: Source
    )

    private val lock = Any()
    // Set by choose, and cleared only when a later choose confirms its write.
    private var failed = false

    interface Persistence {
        fun read(): Receipt?
        fun write(receipt: Receipt): Boolean
        fun isAbsent(): Boolean = false
    }

    fun record(): Receipt? = synchronized(lock) {
        if (failed) return null
        try {
            persistence.read()?.takeIf(::valid)
        } catch (_: Throwable) {
            null
        }
    }

    fun isAbsent(): Boolean = synchronized(lock) {
        if (failed) return false
        return try {
            persistence.isAbsent()
        } catch (_: Throwable) {
            false
        }
    }

    fun accept(source: Source): Boolean = choose(true, source)

    fun postpone(): Boolean = choose(false, Source.FOREGROUND_CONFIRMATION)

    private fun choose(accepted: Boolean, source: Source): Boolean = synchronized(lock) {
        val current = record()
        // An accepted receipt is final: accept and postpone then return true without writing,
        // while a postponement may still be replaced.
        return if (current != null && current.accepted) true else {
            val candidate = Receipt(VERSION, accepted, UUID.randomUUID().toString(), now(), source)
            val stored = try {
                // The read-back must equal the candidate field by field, so a store that drops or
                // alters any field counts as a failure.
                persistence.write(candidate) && persistence.read() == candidate
            } catch (_: Throwable) {
                false
            }
            failed = !stored
            stored
        }
    }

    private fun valid(receipt: Receipt): Boolean = try {
        receipt.version == VERSION &&
            receipt.atMillis > 0 &&
            UUID.fromString(receipt.id).toString() == receipt.id &&
            receipt.source.name.isNotEmpty()
    } catch (_: Throwable) {
        false
    }
}
