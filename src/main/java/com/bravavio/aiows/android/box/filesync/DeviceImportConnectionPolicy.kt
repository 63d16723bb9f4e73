package com.bravavio.aiows.android.box.filesync

/**
 * Pure policy for automatic device import.
 *
 * It never performs IO; scope mismatch always fails closed.
 */
internal object DeviceImportConnectionPolicy {
    fun shouldDeferManualRemainder(explicitAutomaticChoice: Boolean?): Boolean =
        explicitAutomaticChoice == true

    fun verifiedConnection(
        previous: DeviceImportConnectionChoice?,
        scope: DeviceImportPresentationScope,
        queueVerified: Boolean,
        newSessionId: String,
        catalogKeys: Set<String>? = null,
    ): DeviceImportConnectionChoice {
        require(newSessionId.isNotBlank())
        require(previous == null || previous.scope == scope)
        val pause = previous?.pause
        if (previous != null && pause != null && queueVerified) {
            // An explicit deferred set wins; otherwise the remainder is every catalog key not
            // proven new, so keys recorded after admission are never hidden.
            val hiddenKeys = pause.deferredFileKeys ?: catalogKeys?.minus(previous.provenNewFileKeys)
            // An oversized or out-of-scope remainder is not adopted, so the pause keeps its
            // earlier, possibly null, remainder instead of failing.
            if (hiddenKeys != null && hiddenKeys.size <= 5000 &&
                hiddenKeys.all { belongsToScope(it, scope) }
            ) {
                // A complete visible-catalog proof upgrades a frame-arrival approximation into an
                // exact remainder. The pause stays active so duplicate reconnects cannot clear it.
                return previous.copy(
                    queueVerified = true,
                    endConfirmed = false,
                    pause = pause.copy(deferredFileKeys = hiddenKeys),
                )
            }
        }
        // A fresh session starts only when the previous one ended cleanly, has no pause, and the
        // new connection is queue-verified; in every other case the old session id is kept.
        if (previous != null && (!previous.endConfirmed || pause != null || !queueVerified)) {
            // An existing session is kept; it only gains queue verification when it had none.
            if (previous.endConfirmed || previous.queueVerified ||
                !queueVerified
            ) return previous
            return previous.copy(queueVerified = true)
        }
        return DeviceImportConnectionChoice(
            scope = scope,
            sessionId = newSessionId,
            queueVerified = queueVerified,
        )
    }

    /**
     * The one accepted interruption transition: record the owner request, the retained task with
     * its started file keys, and the deferred remainder merged with any already deferred keys.
     */
    fun pauseAccepted(
        choice: DeviceImportConnectionChoice,
        requestId: String,
        acceptedAtMs: Long,
        retainedTaskId: String? = null,
        retainedStartedFileKeys: Set<String> = emptySet(),
        deferredFileKeys: Set<String>? = null,
    ): DeviceImportConnectionChoice {
        require(!choice.endConfirmed && requestId.isNotBlank())
        // A repeated request id returns the choice unchanged, so retries cannot reset acceptance
        // time or proven keys.
        if (choice.pause?.requestId == requestId) return choice
        require(retainedStartedFileKeys.isEmpty() || !retainedTaskId.isNullOrBlank())
        require(retainedStartedFileKeys.all { belongsToScope(it, choice.scope) })
        // Keys merge only when any prior pause also had an exact remainder; once a pause has a
        // null (unknown) remainder it stays unknown, so a later partial set cannot narrow it.
        val keys = if ((choice.pause == null || choice.pause.deferredFileKeys != null) && deferredFileKeys != null) {
            deferredFileKeys + choice.pause?.deferredFileKeys.orEmpty()
        } else {
            null
        }
        require(keys == null || (
            keys.size <= 5000 &&
            keys.all { belongsToScope(it, choice.scope) }
            ))
        return choice.copy(
            provenNewFileKeys = emptySet(),
            pause = DeviceImportConnectionPause(
                requestId = requestId,
                acceptedAtMs = acceptedAtMs,
                retainedTaskId = retainedTaskId,
                retainedStartedFileKeys = retainedStartedFileKeys,
                deferredFileKeys = keys,
            ),
        )
    }

    fun permitsAutomaticFile(
        choice: DeviceImportConnectionChoice?,
        scope: DeviceImportPresentationScope,
        fileKey: String,
        originalTaskId: String? = null,
    ): Boolean {
        if (!belongsToScope(fileKey, scope)) return false
        // With no recorded choice, any in-scope key passes.
        if (choice == null) return true
        if (choice.scope != scope || choice.endConfirmed) return false
        if (choice.provenNewFileKeys.contains(fileKey)) return true
        val pause = choice.pause
        // Files already started by the retained task may finish even when they fall inside the
        // deferred remainder.
        if (
            pause != null &&
            originalTaskId != null &&
            originalTaskId == pause.retainedTaskId &&
            pause.retainedStartedFileKeys.contains(fileKey)
        ) return true
        // Without queue verification nothing else passes; a paused session only admits keys
        // outside its known deferred remainder.
        return choice.queueVerified &&
            (pause == null || pause.deferredFileKeys?.contains(fileKey) == false)
    }

    /** Verifies the exact three-segment key's scope without accepting relative path traversal. */
    fun belongsToScope(key: String, scope: DeviceImportPresentationScope): Boolean {
        // For example "AA:BB/dir/file" passes for normalizedMac "aa:bb", while "aa:bb/../x" and a
        // two-segment key fail.
        val parts = key.split('/')
        return parts.size == 3 &&
            parts.all { it.isNotBlank() && it != "." && it != ".." && '\\' !in it && '\u0000' !in it } &&
            parts[0].equals(scope.normalizedMac, ignoreCase = true)
    }

    fun explicitEndConfirmed(
        choice: DeviceImportConnectionChoice,
        scope: DeviceImportPresentationScope,
        sessionId: String,
    ): DeviceImportConnectionChoice =
        if (choice.scope == scope && choice.sessionId == sessionId) {
            choice.copy(endConfirmed = true)
        } else {
            choice
        }

    /**
     * Records a live recording proof. Only proofs started after admission for the same scope,
     * session and request are accepted, and only while the proven key set stays within the limit.
     */
    fun recordNewRecording(
        choice: DeviceImportConnectionChoice,
        proof: DeviceImportNewRecordingProof,
    ): DeviceImportConnectionChoice {
        val pause = choice.pause
        // Before any pause, the session id itself serves as the expected request id.
        val expectedRequestId = pause?.requestId ?: choice.sessionId
        if (choice.endConfirmed ||
            !proof.liveStartAfterAdmission ||
            proof.scope != choice.scope ||
            proof.sessionId != choice.sessionId ||
            proof.requestId != expectedRequestId ||
            proof.fileKeys.isEmpty() ||
            proof.fileKeys.any { !belongsToScope(it, choice.scope) }
        ) return choice
        val updated = choice.provenNewFileKeys + proof.fileKeys
        // Past 5000 keys the whole proof is dropped rather than partly applied.
        return if (updated.size <= 5000) {
            choice.copy(
                provenNewFileKeys = updated,
            )
        } else {
            choice
        }
    }
}
