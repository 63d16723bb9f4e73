/*
 * Keeps a persisted JSON record of retirement tickets, one per confirmed owner, plus a set of
 * owner fingerprints that could not be resolved. Every read goes through decode, which rejects a
 * document whose top-level or ticket keys differ from the expected sets and then validates it. A
 * missing document counts as an empty version-1 state. Every change goes through mutate: read,
 * transform, validate, write only if the stored text is unchanged, then read back and compare.
 * confirmed adds tickets and retire removes one only after its clear callback returns, and all
 * public methods synchronize on the ledger instance.
 */
package com.bravavio.aiows.android.home.multiselect

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.UUID

internal class HomeDeleteRetirementLedger(
    private val persistence: Persistence,
    private val now: () -> Long = System::currentTimeMillis,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    // write must store value only when the current stored text equals expected, and return false
    // otherwise. mutate relies on this to detect a change made between its read and its write.
    interface Persistence {
        fun read(): String?
        fun write(expected: String?, value: String): Boolean
    }

    private data class State(
        val version: Int = 1,
        val tickets: List<HomeDeleteRetirementTicket> = emptyList(),
        val unresolvedOwners: Set<String> = emptySet(),
    ) {
        /**
         * Throws IllegalArgumentException unless version is 1, ticket ids are unique, every ticket
         * validates and no unresolved fingerprint is blank.
         */
        fun validated(): State {
            require(version == 1 && tickets.map { it.id }.distinct().size == tickets.size)
            tickets.forEach { it.validated() }
            require(unresolvedOwners.all { it.isNotBlank() })
            return this
        }
    }

    private val gson = Gson()

    @Synchronized
    fun pending(): HomeDeleteJournalRetirements {
        val state = decode(persistence.read())
        // The second argument is true once at least one unresolved owner has been recorded.
        return HomeDeleteJournalRetirements(state.tickets.toList(), state.unresolvedOwners.isNotEmpty())
    }

    @Synchronized
    fun confirmed(owner: HomeDeleteOwner): HomeDeleteRetirementTicket {
        owner.validated()
        val ticket = HomeDeleteRetirementTicket(
            id = newId(),
            ownerFingerprint = owner.fingerprint,
            apiOrigin = owner.apiOrigin,
            confirmedAtMillis = now(),
        ).validated()
        // If newId repeats an existing id, validation inside mutate throws before anything is
        // written.
        mutate { it.copy(tickets = it.tickets + ticket) }
        return ticket
    }

    @Synchronized
    fun unresolved(ownerFingerprint: String?) {
        // A null or blank fingerprint is recorded under one shared placeholder. Because this is a
        // set, repeated calls store it only once.
        val fingerprint = ownerFingerprint?.takeIf { it.isNotBlank() } ?: "unresolved-owner"
        mutate { it.copy(unresolvedOwners = it.unresolvedOwners + fingerprint) }
    }

    @Synchronized
    fun retire(ticket: HomeDeleteRetirementTicket, clear: (HomeDeleteOwner) -> Unit) {
        ticket.validated()
        // A ticket that is no longer stored, for example one already retired, returns here without
        // calling clear.
        val found = decode(persistence.read()).tickets.singleOrNull { it.id == ticket.id } ?: return
        require(found == ticket) { "identity retirement ticket differs from confirmation" }
        // clear runs before the ticket is removed. If it throws, the ticket stays stored and is
        // still listed by pending.
        clear(ticket.owner())
        mutate { state ->
            val current = state.tickets.singleOrNull { it.id == ticket.id }
            // The state is read again after clear, so the ticket must still match exactly before
            // it is removed.
            require(current == ticket)
            state.copy(tickets = state.tickets.filterNot { it.id == ticket.id })
        }
    }

    // Writes the transformed state and verifies it by reading it back.
    private fun mutate(transform: (State) -> State) {
        val raw = persistence.read()
        val next = transform(decode(raw)).validated()
        val encoded = gson.toJson(next)
        // A refused compare-and-set write throws IllegalStateException and leaves the stored text
        // as it was.
        if (!persistence.write(raw, encoded)) {
            error("identity retirement receipt was not saved")
        }
        if (decode(persistence.read()) != next) {
            error("identity retirement receipt readback differs")
        }
    }

    private fun decode(raw: String?): State {
        if (raw == null) return State()
        val root = JsonParser.parseString(raw).asJsonObject
        // Requires exact key sets, so a missing or extra field fails instead of being defaulted or
        // ignored by Gson.
        require(root.keySet() == setOf("version", "tickets", "unresolvedOwners"))
        root.getAsJsonArray("tickets").forEach { element ->
            val ticket = element.asJsonObject
            require(
                ticket.keySet() == setOf(
                    "id", "ownerFingerprint", "apiOrigin", "confirmedAtMillis",
                )
            )
        }
        return gson.fromJson(root, State::class.java).validated()
    }
}
