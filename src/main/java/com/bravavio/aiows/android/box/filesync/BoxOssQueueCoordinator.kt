/*
 * Runs ordered tasks one at a time in numbered generations. `requestRebuild` or `refreshOrRebuild`
 * admits a list, `startNext` hands out a single task, `settle` records how it ended, and
 * `completeGeneration` or `abortGeneration` clears the generation so another can be admitted.
 * Every public method is synchronized on the instance, and all of them share one mutable
 * `Generation`. Tasks are compared only through the strings `identityOf` returns. Each call
 * carries a generation id, so calls made for an earlier generation are rejected.
 */
package com.bravavio.aiows.android.box.filesync

class BoxOssQueueCoordinator<T>(
    private val identityOf: (T) -> String
) {
    /**
     * Grows by one on each accepted rebuild and is never reset, so ids stay unique for this
     * instance even after the generation is cleared.
     */
    private var generationCounter = 0L
    /**
     * Null means no barrier; any non-null value, including an invalidated one, blocks a new
     * rebuild.
     */
    private var generation: Generation<T>? = null

    @Synchronized
    fun requestRebuild(orderedTasks: List<T>): OrderedQueueAdmission {
        if (generation != null) {
            return OrderedQueueAdmission(OrderedQueueAdmissionStatus.BARRIER_BUSY)
        }

        val deduplicatedIdentities = mutableSetOf<String>()
        // Keeps the first task for each identity in its original order, so tasks a, b, a become a,
        // b.
        val tasks = orderedTasks.filter { task -> deduplicatedIdentities.add(identityOf(task)) }
        // When nothing is left after deduplication, state is untouched and the counter does not
        // advance.
        if (tasks.isEmpty()) {
            return OrderedQueueAdmission(OrderedQueueAdmissionStatus.EMPTY)
        }

        generationCounter += 1
        generation = Generation(
            id = generationCounter,
            pending = ArrayDeque(tasks)
        )
        return OrderedQueueAdmission(
            OrderedQueueAdmissionStatus.ACCEPTED,
            generationCounter
        )
    }

    @Synchronized
    fun refreshOrRebuild(orderedTasks: List<T>): OrderedQueueAdmission {
        val current = generation ?: return requestRebuild(orderedTasks)
        // An invalidated generation is refused, but its id is returned so the caller can complete
        // it.
        if (current.invalidated) {
            return OrderedQueueAdmission(
                OrderedQueueAdmissionStatus.BARRIER_BUSY,
                current.id
            )
        }

        // The generation id stays the same, and the active task keeps running.
        replacePending(current, orderedTasks)
        return OrderedQueueAdmission(
            OrderedQueueAdmissionStatus.ACCEPTED,
            current.id
        )
    }

    @Synchronized
    fun startNext(queueGeneration: Long): BoxOssQueueStart<T>? {
        val current = generation ?: return null
        // At most one task can be active, so a second call before settling returns null.
        if (current.id != queueGeneration || current.invalidated || current.active != null) {
            return null
        }

        // An empty pending queue returns null without changing state.
        val next = current.pending.removeFirstOrNull() ?: return null
        current.active = next
        return BoxOssQueueStart(queueGeneration, next)
    }

    @Synchronized
    fun settle(
        queueGeneration: Long,
        task: T,
        result: BoxOssStageResult
    ): BoxOssQueueSettlement {
        val current = generation ?: return BoxOssQueueSettlement(accepted = false)
        val identity = identityOf(task)
        // The generation id and the active task's identity must both match, so a repeated settle
        // after active has been cleared is rejected.
        if (current.id != queueGeneration || current.active?.let(identityOf) != identity) {
            return BoxOssQueueSettlement(accepted = false)
        }

        // Active is cleared before branching, so the next `startNext` can proceed unless the
        // generation was invalidated.
        current.active = null
        return when (result) {
            // A cancelled task invalidates the whole generation and drops everything still queued.
            BoxOssStageResult.CANCELLED -> {
                val discarded = current.pending.map(identityOf)
                current.pending.clear()
                current.invalidated = true
                BoxOssQueueSettlement(accepted = true, invalidated = true, discardedIdentities = discarded)
            }

            else -> {
                // Every result except `CANCELLED`, including failures, marks the identity settled,
                // so `replacePending` will not queue it again.
                current.settled += identity
                BoxOssQueueSettlement(accepted = true)
            }
        }
    }

    @Synchronized
    fun completeGeneration(queueGeneration: Long): Boolean {
        val current = generation ?: return false
        if (current.id != queueGeneration || current.active != null) {
            return false
        }
        // A generation that was not invalidated completes only once its pending queue is empty.
        if (!current.invalidated && current.pending.isNotEmpty()) {
            return false
        }

        generation = null
        return true
    }

    @Synchronized
    fun hasPendingWork(queueGeneration: Long): Boolean {
        val current = generation ?: return false
        return current.id == queueGeneration &&
            !current.invalidated &&
            current.active == null &&
            current.pending.isNotEmpty()
    }

    @Synchronized
    fun abortGeneration(queueGeneration: Long): List<String> {
        val current = generation ?: return emptyList()
        if (current.id != queueGeneration) return emptyList()

        // The active identity comes first, then the pending identities in queue order.
        val discardedIdentities = buildList {
            current.active?.let { add(identityOf(it)) }
            addAll(current.pending.map(identityOf))
        }
        // The generation is dropped whatever its active or invalidated state, so a later `settle`
        // for it is rejected.
        generation = null
        return discardedIdentities
    }

    @Synchronized
    fun snapshot(): BoxOssQueueSnapshot {
        val current = generation
        return BoxOssQueueSnapshot(
            queueGeneration = current?.id,
            activeIdentity = current?.active?.let(identityOf),
            pendingIdentities = current?.pending?.map(identityOf).orEmpty(),
            settledIdentities = current?.settled?.toSet().orEmpty(),
            invalidated = current?.invalidated == true
        )
    }

    // Rebuilds the pending queue from the new order, skipping the active task and tasks already settled.
    private fun replacePending(current: Generation<T>, orderedTasks: List<T>) {
        val activeIdentity = current.active?.let(identityOf)
        val deduplicatedIdentities = mutableSetOf<String>()
        val replacement = ArrayDeque<T>()

        for (task in orderedTasks) {
            val identity = identityOf(task)
            // With a active, b settled and a new order of b, c, a, c, only c remains.
            if (!deduplicatedIdentities.add(identity)) continue
            if (identity == activeIdentity) continue
            if (identity in current.settled) continue
            replacement.add(task)
        }

        // The same deque instance is refilled rather than replaced, because the `Generation` field
        // is a `val`.
        current.pending.clear()
        current.pending.addAll(replacement)
    }

    private data class Generation<T>(
        val id: Long,
        val pending: ArrayDeque<T>,
        val settled: MutableSet<String> = mutableSetOf(),
        var active: T? = null,
        var invalidated: Boolean = false
    )
}
