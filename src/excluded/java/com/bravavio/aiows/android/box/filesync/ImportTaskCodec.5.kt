package com.bravavio.aiows.android.box.filesync

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceType

object ImportTaskCodec {

    /**
     * Rebuilds the connection choice for the given account epoch, or returns null
     * when any field of the wire form is missing or fails validation.
     */
    private fun ConnectionChoiceWire.toDomain(epoch: Long): DeviceImportConnectionChoice? {
        // A choice saved under another account epoch is dropped, so a record never carries over
        // after the epoch changes.
        val wireEpoch = accountEpoch ?: return null
        if (wireEpoch != epoch) return null
        // The type name must match an enum entry exactly, case included, and must be a recording
        // device.
        val deviceType = deviceType
            ?.takeIf { it.isNotBlank() }
            ?.let { wire -> DeviceType.entries.firstOrNull { it.name == wire } }
            ?.takeIf(DeviceType::isRecordingDevice)
            ?: return null
        // Only a colon-separated six-octet MAC is accepted, for example "0A:1b:2C:3d:4E:5f";
        // hyphen-separated or bare hex forms return null.
        val mac = deviceMac?.takeIf { it.matches(Regex("[0-9a-fA-F]{2}(:[0-9a-fA-F]{2}){5}")) }
            ?: return null
        // Scope construction may itself reject the epoch and device pair, which also rejects the
        // choice.
        val scope = DeviceImportPresentationScope.of(epoch, DeviceRef(mac, deviceType))
            ?: return null
        val session = sessionId?.takeIf { it.isNotBlank() && it.length <= 160 } ?: return null
        val end = endConfirmed.strictBoolean() ?: return null
        val queue = queueVerified.strictBoolean() ?: return null
        // Duplicate keys are rejected rather than collapsed, since toSet() would hide them; the
        // list holds at most 5000 keys, each within this device scope.
        val exactKeys = provenNewFileKeys?.takeIf { keys ->
            keys.size <= 5000 &&
                keys.toSet().size == keys.size &&
                keys.all { key -> DeviceImportConnectionPolicy.belongsToScope(key, scope) }
        }?.toSet() ?: return null
        val pauseValue = pause?.let { wire ->
                val request = wire.requestId?.takeIf { it.isNotBlank() && it.length <= 160 } ?: return null
                val accepted = wire.acceptedAtMs ?: return null
                val retained = wire.retainedStartedFileKeys ?: return null
                if (retained.size > 5000 || retained.toSet().size != retained.size) return null
                if (retained.any { !DeviceImportConnectionPolicy.belongsToScope(it, scope) }) {
                    return null
                }
                val retainedTask = wire.retainedTaskId?.takeUnless { it.isBlank() || it.length > 160 }
                // Retained started keys need a task id to belong to; an empty retained list may
                // stand without one.
                if (retained.isNotEmpty() && retainedTask.isNullOrBlank()) return null
                // A retained task id that is present but blank or over 160 characters rejects the
                // pause rather than being silently dropped.
                if (wire.retainedTaskId != null && retainedTask == null) return null
                wire.deferredFileKeys?.let { deferred ->
                    if (deferred.size > 5000 || deferred.toSet().size != deferred.size) return null
                    if (deferred.any { !DeviceImportConnectionPolicy.belongsToScope(it, scope) }) {
                        return null
                    }
                }
                DeviceImportConnectionPause(
                    requestId = request,
                    acceptedAtMs = accepted,
                    retainedTaskId = wire.retainedTaskId,
                    retainedStartedFileKeys = retained.toSet(),
                    deferredFileKeys = wire.deferredFileKeys?.toSet()
                )
            }
        val receipt = lastAccepted?.let { wire ->
            DeviceManualImportReceipt(
                requestId = wire.requestId.strictString() ?: return null,
                sessionId = wire.sessionId.strictString() ?: return null,
                fingerprint = wire.fingerprint.strictString() ?: return null,
                selectedCount = wire.selectedCount ?: return null,
                acceptedAtMs = wire.acceptedAtMs ?: return null,
                transferTaskId = wire.transferTaskId?.takeUnless { it.isJsonNull }?.strictString()
                    ?: if (wire.transferTaskId?.isJsonNull != false) {
                        null
                    } else {
                        return null
                    }
            )
        }
        // The receipt must belong to the same session as the choice, carry a 64-character
        // lowercase hex fingerprint and cover 1 to 10000 selected files.
        if (
            receipt != null &&
            (
                receipt.requestId.isBlank() ||
                    receipt.requestId.length > 160 ||
                    receipt.sessionId != session ||
                    !receipt.fingerprint.matches(Regex("[0-9a-f]{64}")) ||
                    receipt.selectedCount !in 1..10000 ||
                    receipt.transferTaskId?.let { it.isBlank() || it.length > 160 } == true
                )
        ) {
            return null
        }
        return DeviceImportConnectionChoice(
            scope = scope,
            sessionId = session,
            endConfirmed = end,
            pause = pauseValue,
            queueVerified = queue,
            provenNewFileKeys = exactKeys,
            lastAccepted = receipt
        )
    }

    /**
     * Booleans and strings are written as JSON primitives so the strict readers above accept them
     * on the way back; nullable ids stay absent instead of becoming empty strings.
     */
    private fun DeviceManualImportJournal.toWire(): ManualJournalWire = ManualJournalWire(
        accountEpoch = scope.accountEpoch,
        deviceType = scope.deviceType.name,
        normalizedMac = scope.normalizedMac,
        requestId = JsonPrimitive(requestId),
        sessionId = JsonPrimitive(sessionId),
        previousSessionId = previousSessionId?.let { JsonPrimitive(it) },
        startsNewSession = JsonPrimitive(startsNewSession),
        queueVerifiedForSession = JsonPrimitive(queueVerifiedForSession),
        createdAtMs = createdAtMs,
        deferAutomaticRemainder = JsonPrimitive(deferAutomaticRemainder),
        transferFiles = transferFiles.map { it.toWire() },
        cloudClaims = cloudClaims.map { claim ->
            CloudClaimWire(JsonPrimitive(claim.fileKey), JsonPrimitive(claim.objectKeyHash))
        },
        retainedTaskId = retainedTaskId?.let { JsonPrimitive(it) },
        retainedStartedFileKeys = retainedStartedFileKeys.toList(),
        transferTaskId = transferTaskId?.let { JsonPrimitive(it) },
        cloudAccepted = JsonPrimitive(cloudAccepted),
        runtimeAccepted = JsonPrimitive(runtimeAccepted),
        connectionEndedDuringPreparation = JsonPrimitive(connectionEndedDuringPreparation),
        previousTask = previousTask?.toWire(),
        handoverApplied = JsonPrimitive(handoverApplied),
        localOnly = JsonPrimitive(localOnly),
        localDeletionConfirmation = localDeletionConfirmation?.let { JsonPrimitive(it) },
        preparedTaskId = preparedTaskId?.let { JsonPrimitive(it) },
        preparedTaskAttemptId = preparedTaskAttemptId?.let { JsonPrimitive(it) },
        preparedTaskPhase = preparedTaskPhase?.name?.let { JsonPrimitive(it) },
        deferredFileKeys = deferredFileKeys?.toList()
    )

    /**
     * Accepts only a JSON string primitive; a number or boolean that Gson could coerce with
     * asString yields null, so a mistyped field rejects the whole record.
     */
    private fun JsonElement?.strictString(): String? = when {
        this == null -> null
        !isJsonPrimitive || !asJsonPrimitive.isString -> null
        else -> asString
    }

    /**
     * Same strictness for booleans: the string "true" or the number 1 is rejected rather than
     * coerced.
     */
    private fun JsonElement?.strictBoolean(): Boolean? = when {
        this == null -> null
        !isJsonPrimitive || !asJsonPrimitive.isBoolean -> null
        else -> asBoolean
    }
}
