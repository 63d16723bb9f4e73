/*
 * Keeps a per-owner journal of clock-sync contexts as a versioned JSON document. Each entry moves
 * from reserved to confirmed or unconfirmed, and then to reported. Every public change runs under
 * one lock as a read, an edit and a full rewrite. Each read and write runs validate on every
 * entry, which throws on bad data.
 */
package com.bravavio.aiows.android.box.device.clock

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

internal class DeviceClockJournal(
    private val persistence: DeviceClockPersistence
) : DeviceClockStorage {
    /**
     * One lock for all owners, also taken by clearWith, so a clear never interleaves with a
     * read-modify-write.
     */
    private val lock = Any()
    private val gson = Gson()

    fun history(owner: String): List<DeviceClockContext> = synchronized(lock) { read(owner) }

    /**
     * Reserved entries are left out because they are still in flight; reported ones are already
     * done.
     */
    override fun pending(owner: String): List<DeviceClockContext> = history(owner).filter {
        !it.reported && it.stage != "reserved"
    }

    fun reserve(
        context: DeviceClockContext,
        isCurrent: () -> Boolean
    ): Boolean = synchronized(lock) {
        // isCurrent is asked here and again inside write, so a caller that goes stale in between
        // still writes nothing.
        isCurrent() || return false
        val owner = context.identity.account.ownerFingerprint
        val current = read(owner)
        // read already rejects duplicate ids, so this keeps clock_sync_id unique and the journal
        // within the 1024 entries that read accepts.
        if (current.size >= 1024 || current.any { it.request.clock_sync_id == context.request.clock_sync_id }) {
            return false
        }
        write(owner, current + context, isCurrent)
    }

    fun complete(
        context: DeviceClockContext,
        isCurrent: () -> Boolean
    ): Boolean = synchronized(lock) {
        val owner = context.identity.account.ownerFingerprint
        val current = read(owner)
        // Ids are unique after read, so singleOrNull finds one entry or none.
        val original = current.singleOrNull { it.request.clock_sync_id == context.request.clock_sync_id }
            ?: return false
        if (original.stage != "reserved" || original.identity != context.identity) return false
        val replacement = current.map { if (it == original) context else it }
        write(owner, replacement, isCurrent)
    }

    fun discard(
        context: DeviceClockContext,
        isCurrent: () -> Boolean
    ): Boolean = synchronized(lock) {
        val owner = context.identity.account.ownerFingerprint
        val filtered = read(owner).filterNot {
            it.request.clock_sync_id == context.request.clock_sync_id
        }
        // The journal is rewritten even when no entry matched.
        write(owner, filtered, isCurrent)
    }

    /**
     * Returns true without writing when nothing is reserved. The copy still passes validate,
     * because a reserved entry already carries result "unconfirmed" and no confirmed_at_ms.
     */
    fun recoverReserved(owner: String, isCurrent: () -> Boolean): Boolean = synchronized(lock) {
        val current = read(owner)
        if (current.none { it.stage == "reserved" }) return true
        write(owner, current.map {
            if (it.stage == "reserved") it.copy(stage = "unconfirmed") else it
        }, isCurrent)
    }

    override fun markReported(
        context: DeviceClockContext,
        isCurrent: () -> Boolean
    ): Boolean = synchronized(lock) {
        val owner = context.identity.account.ownerFingerprint
        val current = read(owner)
        // Matching uses whole-value equality, so a context that differs in any field is rejected.
        // Reserved is refused because validate forbids a reserved entry that is reported.
        if (context.stage == "reserved" || current.none { it == context }) return false
        write(owner, current.map {
            if (it == context) it.copy(reported = true) else it
        }, isCurrent)
    }

    fun clearWith(action: () -> Unit) = synchronized(lock) {
        action()
    }

    private fun read(owner: String): List<DeviceClockContext> {
        val encoded = persistence.read(owner) ?: return emptyList()
        // The length is checked before parsing, so an oversized document is never handed to Gson.
        require(encoded.length <= 2_000_000) { "clock history too large" }
        val document = gson.fromJson<Document>(
            encoded,
            object : TypeToken<Document>() {}.type
        )
        require(document.version == 1)
        require(document.entries.size <= 1024)
        require(document.entries.map { it.request.clock_sync_id }.toSet().size == document.entries.size)
        document.entries.forEach { validate(it, owner) }
        return document.entries
    }

    private fun write(
        owner: String,
        entries: List<DeviceClockContext>,
        isCurrent: () -> Boolean
    ): Boolean {
        isCurrent() || return false
        entries.forEach { validate(it, owner) }
        return persistence.write(owner, gson.toJson(Document(entries = entries)))
    }

    /**
     * Throws instead of returning false, so one bad entry fails the whole read or write. For
     * example, requested_at_ms 0 with utc_offset_seconds 3600 must have local_time
     * "19700101010000".
     */
    private fun validate(event: DeviceClockContext, owner: String) {
        val request = event.request
        require(
            event.identity.account.ownerFingerprint == owner &&
                event.identity.deviceId > 0
        )
        UUID.fromString(request.clock_sync_id)
        require(request.device_mac == event.identity.session.normalizedMac)
        require(
            request.device_type == event.identity.session.deviceType.apiValue
        )
        // ±18 hours, the range that ZoneOffset.ofTotalSeconds accepts below.
        require(request.utc_offset_seconds in -64_800..64_800)
        require(
            event.stage in setOf("reserved", "confirmed", "unconfirmed")
        )
        // Reserved and unconfirmed entries must both carry result "unconfirmed".
        val expected = if (event.stage == "confirmed") "confirmed" else "unconfirmed"
        require(request.result == expected)
        val local = Instant.ofEpochMilli(request.requested_at_ms)
            .atOffset(ZoneOffset.ofTotalSeconds(request.utc_offset_seconds))
        require(
            DateTimeFormatter.ofPattern("uuuuMMddHHmmss")
                .format(local) == request.local_time
        )
        ZoneId.of(request.time_zone)
        if (event.stage == "confirmed") {
            val confirmed = request.confirmed_at_ms
            // A confirmation must come 0 to 10 seconds after the request.
            require(confirmed != null && confirmed - request.requested_at_ms in 0..10_000L)
        } else {
            require(request.confirmed_at_ms == null)
        }
        require(event.stage != "reserved" || !event.reported)
    }

    private data class Document(
        val version: Int = 1,
        val entries: List<DeviceClockContext>
    )
}
