/*
 * Keeps a versioned diagnostics consent record behind a Persistence, with every public method
 * holding one lock. Each write builds a fresh record with a random UUID grant id and the current
 * time, then writes it and reads it back. A mismatch or exception sets persistenceFailed, which
 * blanks every read until a later write succeeds. Reads go through currentRecord, which drops
 * records with a wrong version, unknown basis or non-canonical id. capture only turns an allowed
 * record into a Permit while authorizationValid holds.
 */
package com.bravavio.aiows.android.common.privacy

import java.util.UUID

class DiagnosticsConsent(
    private val persistence: Persistence,
    private val mainReceiptValid: (Record) -> Boolean = { false },
    private val authorizationValid: () -> Boolean = { true },
    private val now: () -> Long = System::currentTimeMillis
) {
    interface Persistence {
        fun read(): Record?

        fun write(record: Record): Boolean

        /**
         * This reads persistence directly, so a denial record that currentRecord would reject,
         * e.g. version 2, still counts as refusal.
         */
        fun isExplicitlyDenied(): Boolean = read()?.allowed == false

        /**
         * With this default, state() reports INVALID instead of MISSING and migrateLegacyPrivacy
         * never writes.
         */
        fun isAbsent(): Boolean = false
    }

    enum class State { GRANTED, DENIED, MISSING, INVALID }

    data class Record(
        val version: Int,
        val allowed: Boolean,
        val grantId: String,
        val sinceMillis: Long,
        val basis: String? = null,
        val basisReference: String? = null
    )

    data class Permit(val version: Int, val grantId: String, val sinceMillis: Long)

    private val lock = Any()
    // Set by each write's outcome and cleared only by a later successful write.
    private var persistenceFailed = false

    fun record(): Record? = synchronized(lock) { currentRecord() }

    fun capture(): Permit? = synchronized(lock) {
        if (runCatching(authorizationValid).getOrDefault(false)) currentRecord()?.let(::permit) else null
    }

    // Every write issues a new UUID, so an earlier Permit stops matching by value as soon as any
    // record is rewritten.
    fun isCurrent(permit: Permit?): Boolean = synchronized(lock) { permit != null && capture() == permit }

    fun state(): State = synchronized(lock) {
        val record = currentRecord()
        when {
            persistenceFailed -> State.INVALID
            record?.allowed == false -> State.DENIED
            record?.allowed == true -> State.GRANTED
            // A stored but rejected record, e.g. an unknown basis, falls through to INVALID.
            runCatching(persistence::isAbsent).getOrDefault(false) -> State.MISSING
            else -> State.INVALID
        }
    }

    fun hasRefusalEvidence(): Boolean = synchronized(lock) {
        runCatching(persistence::isExplicitlyDenied).getOrDefault(false)
    }

    fun choose(allowed: Boolean, basis: String? = null): Boolean = synchronized(lock) {
        val record = Record(CURRENT_VERSION, allowed, UUID.randomUUID().toString(), now.invoke(), basis)
        // Data-class equality confirms the store kept every field.
        runCatching { persistence.write(record) && persistence.read() == record }.getOrDefault(false).also {
            persistenceFailed = !it
        }
    }

    fun allowFromMainPrivacy(receipt: MainPrivacyConsent.Receipt): Boolean = synchronized(lock) {
        // Keeps an existing valid grant instead of rewriting it.
        if (capture() != null) return true
        if (
            hasRefusalEvidence() ||
            !receipt.accepted || receipt.version != CURRENT_VERSION || receipt.atMillis <= 0L ||
            runCatching { UUID.fromString(receipt.id).toString() != receipt.id }.getOrDefault(true)
        ) return false
        val record = Record(
            CURRENT_VERSION, true, UUID.randomUUID().toString(), now.invoke(),
            basis = "main_privacy", basisReference = receipt.id
        )
        runCatching { persistence.write(record) && persistence.read() == record }.getOrDefault(false).also {
            persistenceFailed = !it
        }
    }

    fun migrateLegacyPrivacy(mainPolicyAbsent: Boolean): Boolean = synchronized(lock) {
        // Migration never overwrites: it writes only when the store reports absent.
        if (persistenceFailed || !mainPolicyAbsent || !runCatching(persistence::isAbsent).getOrDefault(false)) return false
        val record = Record(
            CURRENT_VERSION, true, UUID.randomUUID().toString(), now.invoke(),
            basis = "legacy_privacy_migration"
        )
        runCatching { persistence.write(record) && persistence.read() == record }.getOrDefault(false).also {
            persistenceFailed = !it
        }
    }

    // A stored record counts only with the current version, a known basis and a canonical UUID grant id.
    private fun currentRecord(): Record? {
        if (persistenceFailed) return null
        return runCatching { persistence.read() }.getOrNull()?.takeIf {
            it.version == CURRENT_VERSION && it.sinceMillis > 0L &&
                when (it.basis) {
                    // A null basis is what choose writes when no basis is passed.
                    null -> true
                    "legacy_privacy_migration", "diagnostics_explicit" -> true
                    "main_privacy" -> runCatching { mainReceiptValid(it) }.getOrDefault(false)
                    else -> false
                } &&
                runCatching { UUID.fromString(it.grantId).toString() == it.grantId }.getOrDefault(false)
        }
    }

    // A denied record yields no permit.
    private fun permit(record: Record): Permit? = record.takeIf(Record::allowed)?.let {
        Permit(it.version, it.grantId, it.sinceMillis)
    }

    companion object {
        const val CURRENT_VERSION = 1
    }
}
