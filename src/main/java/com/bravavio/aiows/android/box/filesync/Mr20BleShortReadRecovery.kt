/*
 * observe folds each short read into a new immutable copy, returns the previous record unchanged
 * for a repeat, or returns null when the input or history breaks its rules. valid rechecks those
 * rules, and permitsRetry and evidence read the result for a given attempt.
 */
package com.bravavio.aiows.android.box.filesync

/**
 * Records the BLE short reads seen for a transfer attempt and whether an automatic
 * retry is permitted for them.
 */
data class Mr20BleShortReadRecovery(
    val retryAttemptId: Int,
    val retryObservationId: String,
    val observedAttemptId: Int,
    val observationIds: List<String>,
    val declaredBytes: Long,
    val receivedBytes: Long,
    val missingBytes: Long,
    val needsUserWifiChoice: Boolean? = null
) {
    /**
     * Example: declared 100 and received 60 need missingBytes of at least 40; missing may exceed
     * that because earlier short reads of the same attempt add to it.
     */
    val valid: Boolean
        get() = retryAttemptId > 0 &&
            observedAttemptId >= retryAttemptId &&
            ID.matches(retryObservationId) &&
            observationIds.size in 1..2 &&
            observationIds.distinct().size == observationIds.size &&
            observationIds.all(ID::matches) &&
            declaredBytes > 0L &&
            receivedBytes in 0L until declaredBytes &&
            missingBytes >= declaredBytes - receivedBytes

    /**
     * Turns false once a second distinct short read is added or a later attempt is observed, since
     * retryAttemptId then stays behind.
     */
    val permitsRetry: Boolean
        get() = retryAttemptId == observedAttemptId && observationIds == listOf(retryObservationId)

    /**
     * Every counter is "0" for an attempt other than the observed one.
     */
    fun evidence(attemptId: Int, completed: Boolean): Map<String, String> {
        val applies = attemptId == observedAttemptId
        return mapOf(
            "short_read_count" to if (applies) observationIds.size.toString() else "0",
            "short_read_missing_bytes" to if (applies) missingBytes.toString() else "0",
            "automatic_retry_count" to if (applies && retryAttemptId == attemptId) "1" else "0",
            "recovered_from_short_read" to
                (applies && retryAttemptId == attemptId && completed).toString()
        )
    }

    companion object {
        private val ID = Regex("[A-Za-z0-9_-]{1,128}")

        fun observe(
            previous: Mr20BleShortReadRecovery?,
            attemptId: Int,
            id: String,
            declared: Long,
            received: Long
        ): Mr20BleShortReadRecovery? {
            if (attemptId <= 0 || !ID.matches(id) ||
                declared <= 0L || received !in 0L until declared
            ) return null
            // An invalid previous record or an older attempt yields no record.
            if (previous != null && !previous.valid) return null
            if (previous != null && attemptId < previous.observedAttemptId) return null
            // A repeated id in the same attempt returns the record unchanged, so its missing bytes
            // are not counted twice.
            if (previous?.observedAttemptId == attemptId &&
                id in previous.observationIds
            ) return previous
            val observations = if (previous?.observedAttemptId == attemptId) {
                previous.observationIds
            } else emptyList()
            // A third distinct short read in one attempt yields null.
            if (observations.size >= 2) return null
            // Missing bytes add up within an attempt and restart from 0 on a later one, and
            // overflow yields null. Example: 40 carried plus 100 declared and 70 received gives
            // 70.
            val missing = try {
                Math.addExact(
                    if (previous?.observedAttemptId == attemptId) previous.missingBytes else 0L,
                    declared - received
                )
            } catch (_: ArithmeticException) {
                return null
            }
            return Mr20BleShortReadRecovery(
                retryAttemptId = previous?.retryAttemptId ?: attemptId,
                // The first observation keeps fixing the retry identity.
                retryObservationId = previous?.retryObservationId ?: id,
                observedAttemptId = attemptId,
                observationIds = observations + id,
                declaredBytes = declared,
                receivedBytes = received,
                missingBytes = missing
            )
        }
    }
}
