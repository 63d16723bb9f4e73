/*
 * Tracks which home cards are selected during multi-select, in either cloud mode or local-only
 * mode. Cloud mode keeps card IDs in an insertion-ordered set. Local-only mode hands selection to
 * a local recording selection built from qualifying on-device rows. In cloud mode, eligibility
 * comes from a cloud snapshot's item IDs when one is set, and otherwise from the
 * action-eligibility check on each card. State changes that go through end by calling onChanged.
 * selectCloudSnapshot needs selection mode to be on and not local-only first, or its check fails.
 */
package com.bravavio.aiows.android.home.multiselect

import com.bravavio.aiows.android.common.network.bean.CloudSelectionSnapshot
import com.bravavio.aiows.android.home.actions.HomeCardActionEligibility
import com.bravavio.aiows.android.home.bean.HomeCardTask

class HomeCardSelection(
    private val cards: List<HomeCardTask>,
    private val onChanged: () -> Unit
) {
    private val selectedCardIds = linkedSetOf<String>()
    /**
     * Mirrors the item IDs of cloudSnapshot, kept in step by its setter; null means no snapshot,
     * so eligibility falls back to per-card checks.
     */
    private var cloudSelectionIDs: Set<String>? = null
    private val localSelection = HomeLocalRecordingSelection()
    /**
     * While true in local-only mode, toggleSelection and setAllSelected ignore input;
     * setSelectionMode resets it whenever the mode really changes.
     */
    private var localMutationInProgress = false

    var selectionMode: Boolean = false
        private set

    var localOnly: Boolean = false
        private set

    var cloudSnapshot: CloudSelectionSnapshot? = null
        private set(value) {
            field = value
            cloudSelectionIDs = value?.items?.map { it.id }?.toSet()
        }

    internal fun setLocalMutationInProgress(active: Boolean) {
        localMutationInProgress = active
        onChanged()
    }

    internal fun localCandidates(): List<HomeLocalRecordingIdentity> =
        cards
            .mapNotNull { it as? HomeCardTask.Card }
            .mapNotNull { card ->
                val local = card.cardFileInfoEntity ?: return@mapNotNull null
                val identity = HomeLocalRecordingIdentity(
                    rowId = local.id,
                    owner = local.ownerFingerprint?.takeIf(String::isNotBlank) ?: return@mapNotNull null,
                    fileKey = local.deviceFileKey?.takeIf(String::isNotBlank) ?: return@mapNotNull null,
                    fileName = local.fileName,
                    path = local.audioFilePath?.takeIf(String::isNotBlank) ?: return@mapNotNull null,
                    createdAt = local.createdAt
                )
                // A row qualifies only if owner, file key and path are non-blank and it is purely
                // local: no card ID, object key or session, no deleted cloud card, a known source
                // device type, and it passes the manage check.
                identity.takeIf {
                    local.isLocalOnly &&
                        local.cardId.isNullOrBlank() &&
                        local.objectKey.isNullOrBlank() &&
                        local.sessionId.isNullOrBlank() &&
                        !local.hasDeletedCloudCard &&
                        local.sourceDeviceType != null &&
                        HomeCardActionEligibility.canManageLocalRecording(local)
                }
            }

    internal fun canSelectLocalRecording(rowId: Long): Boolean =
        localCandidates().any { it.rowId == rowId }

    internal fun selectedLocalSources(): List<HomeLocalRecordingIdentity> =
        localSelection.entries()

    /**
     * In local-only mode the key is the candidate's selectionId, so a card whose row fails
     * localCandidates gets null and cannot be selected; in cloud mode it is the card_id.
     */
    fun selectionKey(item: HomeCardTask): String? =
        if (localOnly) {
            (item as? HomeCardTask.Card)
                ?.cardFileInfoEntity
                ?.let { row -> localCandidates().find { it.rowId == row.id }?.selectionId }
        } else {
            (item as? HomeCardTask.Card)?.cardVo?.card_id
        }

    fun isSelectable(item: HomeCardTask): Boolean =
        if (localOnly) {
            selectionKey(item) != null
        } else {
            val eligibleIds = cloudSelectionIDs
            // When a snapshot is set, only cards whose key is in it are selectable, even if the
            // menu check would allow them.
            if (eligibleIds != null) selectionKey(item)?.let(eligibleIds::contains) == true
            else HomeCardActionEligibility.canOpenActionsMenu(item)
        }

    fun selectableCardIds(): List<String> =
        if (localOnly) {
            localCandidates().map { it.selectionId }
        } else {
            // The fallback runs only when there is no snapshot; an empty snapshot gives an empty
            // list.
            cloudSnapshot?.items?.map { it.id }
                ?: cards
                    .filter(HomeCardActionEligibility::canOpenActionsMenu)
                    .mapNotNull { (it as HomeCardTask.Card).cardVo?.card_id }
        }

    fun selectedIds(): List<String> = if (localOnly) localSelection.ids() else selectedCardIds.toList()

    fun setSelectionMode(enabled: Boolean, localOnly: Boolean = false) {
        val nextLocal = enabled && localOnly
        // A call with the same mode changes nothing and keeps the current selections; a real
        // change clears both selections and the snapshot. Disabling always forces localOnly to
        // false.
        if (selectionMode == enabled && this.localOnly == nextLocal) return
        this.localOnly = nextLocal
        localMutationInProgress = false
        localSelection.clear()
        selectionMode = enabled
        selectedCardIds.clear()
        cloudSnapshot = null
        onChanged()
    }

    fun toggleSelection(cardId: String) {
        if (localOnly && localMutationInProgress) return
        // IDs outside the allowed set are ignored; that set is the snapshot's IDs when one exists,
        // else the mode's selectable IDs.
        if (cardId !in if (cloudSelectionIDs != null) cloudSelectionIDs.orEmpty() else selectableCardIds()) return
        if (localOnly) {
            localCandidates().find { it.selectionId == cardId }?.let(localSelection::toggle)
            onChanged()
            return
        }
        // remove returns false when the ID is absent, so one call decides whether to add or drop
        // it.
        if (!selectedCardIds.remove(cardId)) {
            selectedCardIds.add(cardId)
        }
        onChanged()
    }

    fun setAllSelected(selected: Boolean) {
        if (localOnly && localMutationInProgress) return
        if (localOnly) {
            localSelection.selectAll(localCandidates(), selected)
            onChanged()
            return
        }
        selectedCardIds.clear()
        if (selected) {
            selectedCardIds.addAll(selectableCardIds())
        }
        onChanged()
    }

    fun selectCloudSnapshot(snapshot: CloudSelectionSnapshot) {
        check(selectionMode && !localOnly)
        // The snapshot replaces eligibility first, so the select-all that follows picks exactly
        // the snapshot's items.
        cloudSnapshot = snapshot.validated()
        setAllSelected(true)
    }

    fun dropSelection(cardIds: Collection<String>) {
        if (localOnly) {
            localSelection.drop(cardIds)
            onChanged()
            return
        }
        // Cloud mode notifies only when something was actually removed; local mode always
        // notifies.
        if (selectedCardIds.removeAll(cardIds.toSet())) {
            onChanged()
        }
    }
}
