package com.bravavio.aiows.android.box.ota

/**
 * Persisted OTA recovery record for a Card Pro Actions update, tied to the
 * process and connection epoch that wrote it.
 */
internal data class CardProActionsRecovery(
    val baseline: String?,
    val target: String,
    val process: String,
    val epoch: Long,
    val stage: Stage,
) {
    enum class Stage { PREPARED, CONFIRMATION_POSSIBLE }
    enum class Decision { KEEP, RETRY, INSTALLED }

    /**
     * The caller must set a baseline first, since checkNotNull throws on a null one; the legacy
     * three-part form never carries it.
     */
    fun encode(): String = listOf(
        "v2", stage.name, checkNotNull(baseline), target, process, epoch.toString(),
    ).joinToString("|")

    fun isNewConnection(currentProcess: String, currentEpoch: Long): Boolean =
        process != currentProcess || epoch != currentEpoch

    /**
     * Resolves a stored record only when its process or connection epoch has
     * changed and the device reports a non-blank revision; otherwise keeps it.
     */
    fun resolve(currentProcess: String, currentEpoch: Long, revision: String?): Decision {
        if (!isNewConnection(currentProcess, currentEpoch) || revision.isNullOrBlank()) return Decision.KEEP
        return when (stage) {
            Stage.CONFIRMATION_POSSIBLE -> if (revision == target) Decision.INSTALLED else Decision.KEEP
            // A revision still at the baseline means the update never took, so it is retried.
            Stage.PREPARED -> if (revision == baseline) Decision.RETRY else Decision.KEEP
        }
    }

    companion object {
        fun decode(value: String): CardProActionsRecovery? {
            val parts = value.split('|')
            return when {
                // A three-part record is the legacy form with no baseline, so it only ever decodes
                // as CONFIRMATION_POSSIBLE.
                parts.size == 3 && parts.take(2).none(String::isBlank) ->
                    CardProActionsRecovery(
                        baseline = null, target = parts[0], process = parts[1],
                        epoch = parts[2].toLongOrNull() ?: return null,
                        stage = Stage.CONFIRMATION_POSSIBLE,
                    )
                // Baseline equal to target is rejected, since RETRY and INSTALLED could not then
                // be told apart.
                parts.size == 6 && parts[0] == "v2" &&
                    parts.subList(2, 5).none(String::isBlank) && parts[2] != parts[3] ->
                    CardProActionsRecovery(
                        baseline = parts[2], target = parts[3], process = parts[4],
                        epoch = parts[5].toLongOrNull() ?: return null,
                        stage = Stage.entries.firstOrNull { it.name == parts[1] } ?: return null,
                    )
                else -> null
            }
        }
    }
}
