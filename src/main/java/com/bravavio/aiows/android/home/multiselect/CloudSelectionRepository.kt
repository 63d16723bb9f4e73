package com.bravavio.aiows.android.home.multiselect

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.CloudBatchItem
import com.bravavio.aiows.android.common.network.bean.CloudBatchOperation
import com.bravavio.aiows.android.common.network.bean.CloudSelectionConfirmation
import com.bravavio.aiows.android.common.network.bean.CloudSelectionScope
import com.bravavio.aiows.android.common.network.bean.CloudSelectionSnapshot
import kotlinx.coroutines.flow.MutableSharedFlow
import retrofit2.HttpException
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * Cloud multi-select repository. The caller captures the account-epoch token first, and every
 * create/confirm/list/read/items response is checked against it before it is returned. The
 * confirmation request id is derived deterministically from the resolved snapshot and the user
 * intent (action + sorted excluded ids). Every response is identity/shape/cardinality checked
 * and fails closed on a mismatch.
 */
class CloudSelectionRepository(context: Context) {

  private val gate = AccountEpochGates.get(context.applicationContext)

  /**
   * This throws when the gate has no owner fingerprint, so no token can be captured without one.
   */
  fun capture(): AccountEpochToken =
      requireNotNull(gate.snapshot().ownerFingerprint?.let { gate.capture(it) })

  fun current(epoch: AccountEpochToken): Boolean = gate.isTokenValid(epoch)

  suspend fun create(scope: CloudSelectionScope, epoch: AccountEpochToken): CloudSelectionSnapshot {
    check(current(epoch))
    val data =
        try {
          ApiClient.apiService.createCloudSelection(scope, epoch = epoch)
        } catch (error: HttpException) {
          // 404 and 501 both mean the server offers no complete selection. Other HTTP errors
          // propagate unchanged.
          if (error.code() == 404 || error.code() == 501) throw CompleteSelectionUnavailable()
          throw error
        }
    // The account may change while the request is in flight, so the token is re-checked before the
    // response is used.
    check(current(epoch) && data.success)
    val snapshot = requireNotNull(data.data).validated()
    // The resolved snapshot must echo the request id that was asked for.
    check(snapshot.requestId == scope.requestId)
    return snapshot
  }

  suspend fun confirm(
      snapshot: CloudSelectionSnapshot,
      selected: Collection<String>,
      action: String,
      epoch: AccountEpochToken,
  ): CloudBatchOperation {
    check(current(epoch))
    // Sorting makes the derived request id independent of the order of the selection, so
    // re-confirming the same exclusions gives the same id.
    val excluded = snapshot.excluded(selected).sorted()
    // Deterministic: the same reviewed intent over the same snapshot always derives the same
    // request id.
    val requestId =
        UUID.nameUUIDFromBytes(
                listOf(snapshot.selectionId, action, excluded.joinToString("\u0000"))
                    .joinToString("\u0001")
                    .toByteArray(Charsets.UTF_8)
            )
            .toString()
    val request = CloudSelectionConfirmation(requestId, action, excluded)
    val data =
        ApiClient.apiService.confirmCloudSelection(
            snapshot.selectionId,
            request,
            epoch = epoch,
        )
    check(current(epoch) && data.success)
    val operation = requireNotNull(data.data).validated()
    val selectedSet = selected.toSet()
    val samples = snapshot.items.filter { it.isSample && it.id in selectedSet }.map { it.id }.toSet()
    // A null confirmationRequestId is accepted. Otherwise the server must echo the derived id, and
    // the returned ids, count and sample ids must match the user's selection exactly.
    check(
        operation.selectionId == snapshot.selectionId &&
            operation.action == action &&
            (operation.confirmationRequestId == null || operation.confirmationRequestId == request.requestId) &&
            operation.ids?.toSet() == selectedSet &&
            operation.selectedCount == selected.size &&
            operation.clientSampleIds.toSet() == samples
    )
    // The revision is bumped before the tick, so a collector reacting to the tick already reads
    // the new value.
    acceptedRevision.incrementAndGet()
    // tryEmit never suspends. With no collector the tick is dropped, and with one tick already
    // buffered a second tick adds nothing.
    refreshes.tryEmit(Unit)
    return operation
  }

  /** List the signed-in account's server batches; capture the epoch first. */
  suspend fun list(epoch: AccountEpochToken): List<CloudBatchOperation> {
    check(current(epoch))
    val data = ApiClient.apiService.listCloudBatches(epoch = epoch)
    check(current(epoch) && data.success)
    // Only operations whose execution is "server" are returned. Each one is validated first, so a
    // single malformed entry fails the whole list.
    return requireNotNull(data.data).operations.map { it.validated() }.filter { it.execution == "server" }
  }

  /** Read one operation detail. */
  suspend fun read(operationId: String, epoch: AccountEpochToken): CloudBatchOperation {
    check(current(epoch))
    val data = ApiClient.apiService.readCloudBatch(operationId, epoch = epoch)
    check(current(epoch) && data.success)
    val operation = requireNotNull(data.data).validated()
    // The detail must be for the operation that was asked for.
    check(operation.operationId == operationId)
    return operation
  }

  /**
   * Drain item pages with ordinal/cardinality checks; every page response's epoch is re-checked
   * against the captured token before publication.
   */
  suspend fun items(
      operation: CloudBatchOperation,
      epoch: AccountEpochToken,
  ): List<CloudBatchItem> {
    val output = mutableListOf<CloudBatchItem>()
    val itemIds = mutableSetOf<String>()
    val positions = mutableSetOf<Int>()
    val cursors = mutableSetOf<String>()
    var cursor: String? = null
    do {
      check(current(epoch))
      val data =
          ApiClient.apiService.cloudBatchItems(
              operation.operationId,
              cursor,
              epoch = epoch,
          )
      check(current(epoch) && data.success)
      val page = requireNotNull(data.data)
      // Every page must belong to the requested operation before its items are counted.
      check(page.operationId == operation.operationId)
      page.items.forEach { item ->
        check(
            item.itemId.isNotBlank() &&
                itemIds.add(item.itemId) &&
                item.position in 0 until operation.serverCount &&
                positions.add(item.position) &&
                item.status in
                    setOf("pending", "in_flight", "succeeded", "failed", "skipped", "unknown") &&
                item.currentState in setOf("active", "trashed", "absent", "unavailable")
        )
        output += item
      }
      // This fails as soon as a page overflows the declared total, not only at the end.
      check(output.size <= operation.serverCount)
      cursor = page.nextCursor
      if (page.hasMore) {
        // A page with hasMore that is empty, or arrives once every item is held, would never
        // finish. The cursor set rejects a repeated cursor so paging cannot cycle.
        check(page.items.isNotEmpty() && output.size < operation.serverCount)
        val nextCursor = requireNotNull(cursor)
        check(nextCursor.isNotBlank() && cursors.add(nextCursor))
      }
    } while (page.hasMore)
    // Positions are unique and lie in 0 until serverCount, so an equal count means every position
    // from 0 to serverCount - 1 appeared exactly once. For serverCount 3, positions {0, 1, 2}.
    check(current(epoch) && output.size == operation.serverCount)
    // Pages may list items out of order, so the output is ordered by the server-assigned position.
    return output.sortedBy { it.position }
  }

  companion object {
    /** Bumped on every accepted confirm. */
    val mutationRevision: Long
      get() = acceptedRevision.get()

    /**
     * This is shared by all instances, so a confirm through any repository bumps the same counter.
     */
    private val acceptedRevision = AtomicLong()

    /** One tick per accepted confirmation. */
    val refreshes: MutableSharedFlow<Unit> = MutableSharedFlow(extraBufferCapacity = 1)
  }
}
