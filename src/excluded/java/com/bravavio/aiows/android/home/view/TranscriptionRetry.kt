package com.bravavio.aiows.android.home.view

/**
 * Retries recovery of a box object key, replacing any existing task.
 */
internal class TranscriptionRetry(
    private val homeFragment: HomeFragment
) {

    /**
     * The true argument makes recovery replace any existing task; result pair comes straight from
     * recoverBoxObjectKey.
     */
    suspend fun run(boxKey: String, objectKey: String): Pair<String, Long> =
        homeFragment.recoverBoxObjectKey(
            boxKey,
            objectKey,
            true
        )
}
