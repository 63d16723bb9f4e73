/*
 * Keeps delete intents as JSON records per owner through a persistence layer. Every public method
 * is synchronized on the journal. decode accepts only known fields and requires the mandatory ones
 * before Gson maps them and validation runs. create adds a new intent once, checked against its
 * parent if it has one. update rewrites a record and hands the raw text it read to the write. Both
 * writes carry the runtime, so they depend on the account and origin still being current.
 */
package com.bravavio.aiows.android.home.multiselect

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

internal class HomeDeleteJournal(private val persistence: HomeDeleteJournalPersistence) {
    private val gson = Gson()

    @Synchronized
    fun read(owner: HomeDeleteOwner, id: String): HomeDeleteRecord? =
        persistence.read(owner.validated(), id)?.let(::decode)?.also {
            // A stored record whose id or owner differs from the key it was read under is
            // rejected.
            require(it.id == id && it.owner == owner)
        }

    @Synchronized
    fun readAll(owner: HomeDeleteOwner): HomeDeleteJournalScan {
        val records = mutableListOf<HomeDeleteRecord>()
        val corrupt = mutableListOf<String>()
        // One bad record does not fail the scan: any exception puts its id in corrupt, including
        // an id that is listed but reads as null.
        persistence.ids(owner.validated()).forEach { id ->
            try {
                records += requireNotNull(read(owner, id))
            } catch (e: Exception) {
                corrupt += id
            }
        }
        // Records come back oldest first by createdAtMillis.
        return HomeDeleteJournalScan(records.sortedBy(HomeDeleteRecord::createdAtMillis), corrupt)
    }

    @Synchronized
    fun create(
        record: HomeDeleteRecord,
        runtime: HomeDeleteJournalRuntime
    ): HomeDeleteRecord {
        record.validated()
        check(record.owner == runtime.owner && runtime.isCurrent())
        val parentId = record.parentId
        // A record with a parent must keep to a subset of the parent's members under a new request
        // key. When originals are required, it must also carry the parent's generation and
        // originals.
        if (parentId != null) {
            val parent = requireNotNull(read(record.owner, parentId))
            require(parent.members.containsAll(record.members))
            require(parent.requestKey != record.requestKey)
            require(parent.originalsRequired == record.originalsRequired)
            if (record.originalsRequired) {
                require(parent.confirmedGeneration == record.confirmedGeneration)
                require(parent.originals == record.originals)
            }
        }
        // Creating the same intent again returns the stored record; a different intent under an
        // existing id throws.
        read(record.owner, record.id)?.let {
            check(it.sameIntent(record))
            return it
        }
        // Passes null as the expected previous value, since no record existed for this id.
        check(
            persistence.write(
                record.owner,
                record.id,
                null,
                gson.toJson(record),
                runtime
            )
        ) { "delete intent was not saved" }
        // Reads the record back and requires it to equal the input, which catches fields that do
        // not survive the round trip.
        return requireNotNull(read(record.owner, record.id)).also { check(it == record) }
    }

    @Synchronized
    fun update(
        id: String,
        runtime: HomeDeleteJournalRuntime,
        transform: (HomeDeleteRecord) -> HomeDeleteRecord
    ): HomeDeleteRecord {
        check(runtime.isCurrent())
        // The raw text is kept as the expected value for the write below.
        val raw = requireNotNull(persistence.read(runtime.owner, id))
        val previous = decode(raw)
        require(previous.owner == runtime.owner && previous.id == id)
        // The revision is always the previous one plus one, whatever the transform sets.
        val updated = transform(previous).copy(revision = previous.revision + 1).validated()
        require(previous.sameIntent(updated)) { "original delete members or request key changed" }
        // Once a receipt exists, the update must keep a receipt with the same operationId;
        // dropping or replacing it throws.
        previous.receipt?.let { require(updated.receipt?.operationId == it.operationId) {
            "accepted delete cannot become an unaccepted request"
        } }
        check(
            persistence.write(
                runtime.owner,
                id,
                raw,
                gson.toJson(updated),
                runtime
            )
        ) { "delete intent update was not saved" }
        return updated
    }

    @Synchronized
    fun clearOwner(owner: HomeDeleteOwner) {
        persistence.clearOwner(owner.validated())
    }

    private fun decode(raw: String): HomeDeleteRecord {
        val json = JsonParser.parseString(raw).asJsonObject
        // Any unknown top-level key throws. parentId, snapshot, receipt, receiptUnavailable,
        // memberFailureCodes, samplesRemaining and verifiedAtMillis are allowed but not required
        // by the check below.
        json.closed(
            "version", "id", "owner", "confirmedGeneration", "createdAtMillis",
            "action", "mode", "members", "samples", "requestKey", "parentId",
            "snapshot", "originalsRequired", "originals", "preparedTaskIds",
            "phase", "homeDismissed", "receipt", "receiptUnavailable",
            "memberStates", "memberFailureCodes", "samplesRemaining",
            "currentStates", "verifiedAtMillis", "revision"
        )
        require(
            json.keySet().containsAll(
                setOf(
                    "version", "id", "owner", "confirmedGeneration",
                    "createdAtMillis", "action", "mode", "members", "samples",
                    "requestKey", "originalsRequired", "originals",
                    "preparedTaskIds", "phase", "homeDismissed",
                    "memberStates", "currentStates", "revision"
                )
            )
        )
        json.getAsJsonObject("owner").closed("fingerprint", "apiOrigin")
        json.getAsJsonArray("originals").forEach { item ->
            item.asJsonObject.also {
                it.closed("target", "proofId", "cardIds", "evidence")
                it.getAsJsonObject("evidence").closed(
                    "sha256",
                    "copySizeBytes",
                    "authoritativeSizeBytes",
                    "legacyImportedSizeBytes",
                    "committedAtMillis",
                    "hasAcceptedLoss"
                )
                it.getAsJsonObject("target").closed(
                    "deviceType", "deviceMac", "deviceFileKey",
                    "directory", "wireName", "durationSec",
                    "catalogSizeBytes", "currentZeroDeclaration"
                )
            }
        }
        // snapshot and receipt are checked only when present; the optional counts object inside a
        // receipt is checked the same way.
        json.getAsJsonObject("snapshot")?.also {
            it.closed("selection_id", "request_id", "eligible_count", "matching_count", "items")
            it.getAsJsonArray("items").forEach { item ->
                item.asJsonObject.closed("id", "is_sample")
            }
        }
        json.getAsJsonObject("receipt")?.also {
            it.closed(
                "operation_id", "entity_type", "action", "status",
                "selected_count", "server_count", "client_sample_ids",
                "execution", "counts", "ids", "created_at",
                "selection_id", "confirmation_request_id"
            )
            it.getAsJsonObject("counts")?.closed(
                "pending", "in_flight", "succeeded", "failed", "skipped", "unknown"
            )
        }
        // Records without a failure code map get an empty one.
        if (!json.has("memberFailureCodes")) json.add("memberFailureCodes", JsonObject())
        return gson.fromJson(json, HomeDeleteRecord::class.java).validated()
    }

    /**
     * An empty object passes; otherwise every key must be listed, so {"x":1} against ("a") throws.
     */
    private fun JsonObject.closed(vararg fields: String) {
        if (keySet().isEmpty()) return
        require(keySet().all(fields::contains)) { "unsupported delete journal fields" }
    }
}
