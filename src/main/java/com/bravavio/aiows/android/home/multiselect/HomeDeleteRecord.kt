/*
 * Describes one home-screen delete request together with its progress, and checks that the two
 * agree. validated() throws IllegalArgumentException through require as soon as any rule fails,
 * and otherwise returns the same instance so callers can chain it. sameIntent compares two records
 * with every progress field reset, so two copies of the same request match whatever phase, receipt
 * or revision each has reached. confirmationKey derives a fixed request key from a cloud
 * selection, and validated() checks requestKey against it.
 */
package com.bravavio.aiows.android.home.multiselect

import com.bravavio.aiows.android.common.network.bean.CloudBatchOperation
import com.bravavio.aiows.android.common.network.bean.CloudSelectionSnapshot
import com.bravavio.aiows.android.common.utils.CardDeletionFailureCode
import java.util.UUID

data class HomeDeleteRecord(
    val version: Int = 1,
    val id: String,
    val owner: HomeDeleteOwner,
    val confirmedGeneration: Long,
    val createdAtMillis: Long,
    val action: String = "trash",
    val mode: HomeDeleteMode,
    val members: List<String>,
    val samples: Set<String>,
    val requestKey: String,
    val parentId: String? = null,
    val snapshot: CloudSelectionSnapshot? = null,
    val originalsRequired: Boolean,
    val originals: List<HomeDeleteOriginal>,
    val preparedTaskIds: Set<String> = emptySet(),
    val phase: HomeDeletePhase = HomeDeletePhase.UNDO,
    val homeDismissed: Boolean = false,
    val receipt: CloudBatchOperation? = null,
    val receiptUnavailable: Boolean = false,
    val memberStates: Map<String, HomeDeleteMemberState> = emptyMap(),
    val memberFailureCodes: Map<String, CardDeletionFailureCode> = emptyMap(),
    val samplesRemaining: Set<String>? = null,
    val currentStates: Map<String, String> = emptyMap(),
    val verifiedAtMillis: Long? = null,
    val revision: Long = 0,
) {
    fun validated(): HomeDeleteRecord {
        require(version == 1 && action in setOf("trash", "remove_local") && confirmedGeneration >= 0 &&
            createdAtMillis > 0 && revision >= 0)
        // UUID.fromString throws on malformed text and also accepts forms such as uppercase, so
        // the round-trip comparison admits only the lowercase canonical form that toString
        // produces.
        require(UUID.fromString(id).toString() == id)
        require(UUID.fromString(requestKey).toString() == requestKey)
        owner.validated()
        require(mode in HomeDeleteMode.entries && phase in HomeDeletePhase.entries)
        require(members.isNotEmpty() && members.all { it.isNotBlank() } &&
            members.distinct().size == members.size)
        val selected = members.toSet()
        require(samples.all { it in selected })
        require(preparedTaskIds.all { it.isNotBlank() })
        // originalsRequired must be true exactly when originals is non-empty, and false exactly
        // when it is empty.
        require(originalsRequired == originals.isNotEmpty())
        originals.forEach { it.validated(selected) }
        if (mode == HomeDeleteMode.CLOUD) {
            val checked = requireNotNull(snapshot).validated()
            require(checked.items.map { it.id }.toSet().containsAll(selected))
            // samples must equal the selected snapshot items flagged isSample, so a sample can be
            // neither missing nor extra.
            require(samples == checked.items.filter { it.isSample && it.id in selected }.map { it.id }.toSet())
            // Recomputing the key means that any change to members or action after confirmation
            // makes the stored requestKey stop matching.
            require(requestKey == confirmationKey(checked, members, action))
        } else require(snapshot == null)
        if (receiptUnavailable) require(receipt != null)
        // A receipt must describe this same request; confirmationRequestId and ids are compared
        // only when the receipt carries them.
        receipt?.validated()?.let { validated ->
            require(validated.action == action && validated.entityType == "recording" &&
                validated.selectedCount == members.size &&
                validated.clientSampleIds.toSet() == samples &&
                (snapshot == null || validated.selectionId == snapshot.selectionId) &&
                (validated.confirmationRequestId == null || validated.confirmationRequestId == requestKey) &&
                (validated.ids == null || validated.ids.toSet() == selected))
        }
        require(memberStates.keys.all { it in selected } && memberStates.values.all {
            it in HomeDeleteMemberState.entries
        })
        // Failure codes may exist only for selected members whose state is REJECTED.
        require(memberFailureCodes.keys.all {
            it in selected && memberStates[it] == HomeDeleteMemberState.REJECTED
        } && memberFailureCodes.values.all { it in CardDeletionFailureCode.entries })
        require(samplesRemaining == null || samplesRemaining.all(samples::contains))
        require(currentStates.keys.all(selected::contains) && currentStates.values.all {
            it in setOf("active", "trashed", "absent", "unavailable", "local_present", "local_absent")
        })
        // Once verified, every selected member needs a current state matching the expected
        // outcome; e.g. cloud mode with members a,b and samples {b} requires a=trashed and
        // b=absent.
        if (phase == HomeDeletePhase.VERIFIED_CURRENT) {
            require(verifiedAtMillis != null && verifiedAtMillis > 0 && currentStates.keys == selected)
            currentStates.forEach { (id, value) ->
                val expected = when {
                    mode == HomeDeleteMode.LOCAL -> "local_absent"
                    id in samples -> "absent"
                    else -> "trashed"
                }
                require(value == expected)
            }
        }
        // ACCEPTED needs a receipt, and the next check allows a receipt only in ACCEPTED,
        // ATTENTION, COMPLETE or VERIFIED_CURRENT.
        require(phase != HomeDeletePhase.ACCEPTED || receipt != null)
        require(receipt == null || phase in setOf(
            HomeDeletePhase.ACCEPTED, HomeDeletePhase.ATTENTION,
            HomeDeletePhase.COMPLETE, HomeDeletePhase.VERIFIED_CURRENT,
        ))
        if (phase == HomeDeletePhase.COMPLETE) {
            // A null samplesRemaining fails here as well, because null == true is false, so
            // completion requires an explicit empty set.
            if (samples.isNotEmpty()) require(samplesRemaining?.isEmpty() == true)
            if (mode == HomeDeleteMode.CLOUD) {
                val done = requireNotNull(receipt)
                val counts = done.counts
                // Cloud completion needs a finished receipt whose failed, skipped and unknown
                // counts sum to zero; each value is cast to Number. Local completion instead needs
                // every member marked SUCCEEDED.
                require(done.finished && counts != null && listOf("failed", "skipped", "unknown").sumOf {
                    (counts.getValue(it) as Number).toInt()
                } == 0)
            } else require(memberStates.keys == selected && memberStates.values.all {
                it == HomeDeleteMemberState.SUCCEEDED
            })
        }
        // When originals are required, the DISPATCHING, ACCEPTED and COMPLETE phases need at least
        // one prepared task id.
        require(!originalsRequired || preparedTaskIds.isNotEmpty() ||
            phase !in setOf(HomeDeletePhase.DISPATCHING, HomeDeletePhase.ACCEPTED, HomeDeletePhase.COMPLETE))
        return this
    }

    /**
     * Both sides reset the same fields to fixed values, so equality rests on identity, owner,
     * action, mode, members, samples, snapshot and originals; members is a List, so its order
     * counts.
     */
    fun sameIntent(other: HomeDeleteRecord): Boolean = copy(
        phase = HomeDeletePhase.READY, homeDismissed = false, receipt = null,
        receiptUnavailable = false, memberStates = emptyMap(), memberFailureCodes = emptyMap(),
        samplesRemaining = null, currentStates = emptyMap(), verifiedAtMillis = null,
        revision = 0, preparedTaskIds = emptySet(),
    ) == other.copy(
        phase = HomeDeletePhase.READY, homeDismissed = false, receipt = null,
        receiptUnavailable = false, memberStates = emptyMap(), memberFailureCodes = emptyMap(),
        samplesRemaining = null, currentStates = emptyMap(), verifiedAtMillis = null,
        revision = 0, preparedTaskIds = emptySet(),
    )

    companion object {
        // Name-based UUID over the selection id, the action and the sorted excluded members.
        fun confirmationKey(
            snapshot: CloudSelectionSnapshot,
            selected: Collection<String>,
            action: String,
        ): String = listOf(
            snapshot.selectionId, action, snapshot.excluded(selected).sorted().joinToString("\u0000")
        ).joinToString("\u0001").toByteArray(Charsets.UTF_8).let {
            // nameUUIDFromBytes returns a version 3 UUID in canonical form, so the key passes the
            // canonical-form check that validated() applies to requestKey.
            UUID.nameUUIDFromBytes(it).toString()
        }
    }
}
