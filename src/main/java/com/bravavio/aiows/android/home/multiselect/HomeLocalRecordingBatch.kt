/*
 * Deletes each distinct local recording in turn through the `delete` callback and sorts every
 * source into deleted, failed or skipped. Sources that repeat an earlier `selectionId` are dropped
 * before the loop, so the progress total counts only distinct entries. Cancellation is checked
 * before each item, and a cancellation thrown from `delete` is rethrown.
 */
package com.bravavio.aiows.android.home.multiselect

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

object HomeLocalRecordingBatch {
    suspend fun execute(
        sources: List<HomeLocalRecordingIdentity>,
        owner: String,
        isCurrent: () -> Boolean,
        progress: suspend (Int, Int) -> Unit = { _, _ -> },
        delete: suspend (HomeLocalRecordingIdentity) -> Boolean,
    ): HomeLocalRecordingBatchResult {
        val deleted = mutableListOf<HomeLocalRecordingIdentity>()
        val failed = mutableListOf<HomeLocalRecordingIdentity>()
        val skipped = mutableListOf<HomeLocalRecordingIdentity>()
        val unique = sources.distinctBy { it.selectionId }
        unique.forEach { source ->
            coroutineContext.ensureActive()
            // `isCurrent` is read again for each item, so once it turns false every remaining
            // source is skipped.
            if (isCurrent() && source.owner == owner && source.isValid) {
                // Cancellation propagates; any other exception counts as a failed deletion
                val succeeded = try {
                    delete(source)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    false
                }
                if (succeeded) deleted += source else failed += source
            } else skipped += source
            // Reports handled and total after each item, for example 2 of 5.
            progress(deleted.size + failed.size + skipped.size, unique.size)
        }
        return HomeLocalRecordingBatchResult(deleted, failed, skipped)
    }
}
