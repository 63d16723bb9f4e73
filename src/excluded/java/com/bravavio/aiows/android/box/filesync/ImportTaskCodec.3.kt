package com.bravavio.aiows.android.box.filesync

import com.google.gson.JsonElement
import com.bravavio.aiows.android.box.device.DeviceType

internal object ImportTaskCodec {

    /**
     * Turns a task wire record into an ImportTask, checking its fields,
     * its MR20 Wi-Fi recovery block and its file list.
     */
    private fun toDomain(wire: TaskWire, envelopeVersion: Int): TaskParse {
        // The task must carry the same schema version as its envelope, so a record copied between
        // envelopes of different versions is refused.
        val schemaVersion = wire.schemaVersion
            ?: return TaskParse.Bad("task.missing schemaVersion")
        if (schemaVersion != envelopeVersion) {
            return TaskParse.Bad("task schemaVersion $schemaVersion != envelope $envelopeVersion")
        }
        val taskId = wire.taskId?.takeUnless { it.isBlank() }
            ?: return TaskParse.Bad("task.missing taskId")
        val attemptId = wire.attemptId
            ?: return TaskParse.Bad("task.missing attemptId")
        val deviceType = wire.deviceType
            ?.takeIf { it.isNotBlank() }
            ?.let { raw -> DeviceType.values().firstOrNull { it.name == raw } }
            ?: return TaskParse.Bad("task.bad deviceType=${wire.deviceType}")
        // The type name must match an enum constant exactly, including case, and it must also be a
        // recording device.
        if (!deviceType.isRecordingDevice) {
            return TaskParse.Bad("task.unsupported deviceType=$deviceType")
        }
        val deviceMac = wire.deviceMac?.takeUnless { it.isBlank() }
            ?: return TaskParse.Bad("task.missing deviceMac")
        val origin = wire.origin
            ?.takeIf { it.isNotBlank() }
            ?.let { raw -> SyncStartOrigin.values().firstOrNull { it.name == raw } }
            ?: return TaskParse.Bad("task.bad origin=${wire.origin}")
        val createdAtMs = wire.createdAtMs
            ?: return TaskParse.Bad("task.missing createdAtMs")
        val updatedAtMs = wire.updatedAtMs
            ?: return TaskParse.Bad("task.missing updatedAtMs")
        val phase = wire.phase
            ?.takeIf { it.isNotBlank() }
            ?.let { raw -> ImportTaskPhase.values().firstOrNull { it.name == raw } }
            ?: return TaskParse.Bad("task.bad phase=${wire.phase}")
        // An absent field means no earlier phase, but a present value that is blank or not a known
        // phase name rejects the whole task.
        val preReconcilePhase = wire.preReconcilePhase?.let { raw ->
            raw.takeIf { it.isNotBlank() }
                ?.let { value -> ImportTaskPhase.values().firstOrNull { it.name == value } }
                ?: return TaskParse.Bad("task.bad preReconcilePhase=$raw")
        }
        val currentIndex = wire.currentIndex
            ?: return TaskParse.Bad("task.missing currentIndex")
        // A non-local return from inside buildList abandons the partial list; the first bad file
        // fails the task and its index goes into the reason.
        val files = buildList {
            val rawFiles = wire.files ?: emptyList()
            if (rawFiles.isEmpty()) {
                return TaskParse.Bad("task.files empty")
            }
            rawFiles.forEachIndexed { i, fileWire ->
                when (val parsed = toDomain(fileWire)) {
                    is FileParse.Ok -> add(parsed.value)
                    is FileParse.Bad -> return TaskParse.Bad("task.files[$i]: ${parsed.reason}")
                }
            }
        }
        // Only an MR20 task may carry a loss record other than version 2.
        if (deviceType != DeviceType.MR20) {
            // The version check runs only when a loss record is present, so files with no
            // acceptedLoss pass on any device.
            if (files.any { file -> file.acceptedLoss?.version?.let { it != 2 } == true }) {
                return TaskParse.Bad("playable loss on non MR20 task")
            }
        }
        val mr20WifiRecovery = wire.mr20WifiRecovery
            ?.let { wireMr20Recovery ->
                if (deviceType != DeviceType.MR20) {
                    return TaskParse.Bad("recovery budget on non MR20 task")
                }
                val wifiRebuildsUsed = toDomainCounter(wireMr20Recovery.wifiRebuildsUsed)
                    ?: return TaskParse.Bad("invalid recovery wifi budget")
                val bleFallbacksUsed = toDomainCounter(wireMr20Recovery.bleFallbacksUsed)
                    ?: return TaskParse.Bad("invalid recovery BLE budget")
                val wifiRebuildSkipped = when (val skipped = wireMr20Recovery.wifiRebuildSkipped) {
                    null -> false
                    else -> {
                        // Only a real JSON boolean is accepted; the strings "true" or "false" and
                        // the numbers 0 or 1 are refused instead of being coerced.
                        if (!skipped.isJsonPrimitive || !skipped.asJsonPrimitive.isBoolean) {
                            return TaskParse.Bad("invalid recovery skip marker")
                        }
                        skipped.asBoolean
                    }
                }
                val policyVersion = when (val wireVersion = wireMr20Recovery.policyVersion) {
                    null -> null
                    else -> {
                        // Jackson-free check on the raw text: a number written as 2.0 or 3e0 has a
                        // different string form and is refused, so only the exact literals 2, 3
                        // and 4 pass before asInt runs.
                        val versionOk = wireVersion.isJsonPrimitive &&
                            wireVersion.asJsonPrimitive.isNumber &&
                            wireVersion.asString in setOf("2", "3", "4")
                        if (!versionOk) {
                            return TaskParse.Bad("invalid recovery policy version")
                        }
                        wireVersion.asInt
                    }
                }
                val policyThreeOrFour = policyVersion == 3 || policyVersion == 4
                val budgetLegal = if (policyThreeOrFour) {
                    // Policy 3/4 ledgers cannot be skipped and may not count
                    // more Wi-Fi rebuilds than BLE fallbacks.
                    !wifiRebuildSkipped && wifiRebuildsUsed <= bleFallbacksUsed
                } else {
                    Mr20WifiRecoveryBudget.valid(wifiRebuildsUsed, bleFallbacksUsed, wifiRebuildSkipped)
                }
                if (!budgetLegal) {
                    return TaskParse.Bad("invalid recovery budget")
                }
                val hotspotStallRebuildFileKey = when (val rawKey = wireMr20Recovery.hotspotStallRebuildFileKey) {
                    null -> null
                    else -> {
                        // Policy 3/4 only; the key must name one of the task's files.
                        val keyOk = policyThreeOrFour &&
                            rawKey.isJsonPrimitive &&
                            rawKey.asJsonPrimitive.isString
                        // The key is compared with each file's key derived from deviceMac, so a
                        // key written for another device does not match and the task is refused.
                        if (
                            !keyOk ||
                            !files.any { it.key(deviceMac) == rawKey.asString }
                        ) {
                            return TaskParse.Bad("invalid hotspot stall rebuild file")
                        }
                        rawKey.asString
                    }
                }
                if (policyVersion != null) {
                    val extraWifiRebuildsUsed = wireMr20Recovery.extraWifiRebuildsUsed
                    val extraBudgetRaw = if (policyVersion == 4) {
                        // Policy 4 accepts only a plain decimal count below 5000.
                        extraWifiRebuildsUsed
                            ?.takeIf {
                                it.isJsonPrimitive &&
                                    it.asJsonPrimitive.isNumber &&
                                    Regex("0|[1-9][0-9]{0,3}").matches(it.asString)
                            }
                            ?.asInt
                            ?.takeIf { it in 0 until 5000 }
                    } else {
                        toDomainCounter(extraWifiRebuildsUsed)
                    }
                    val extraWifiRebuildsUsedValue = extraBudgetRaw
                        ?: return TaskParse.Bad("invalid extra recovery budget")
                    val spentWifiFileKeys = wireMr20Recovery.spentWifiFileKeys
                        ?.takeIf(JsonElement::isJsonArray)
                        ?.asJsonArray
                        ?.map { element ->
                            if (!element.isJsonPrimitive || !element.asJsonPrimitive.isString) {
                                return TaskParse.Bad("invalid spent recovery file key")
                            }
                            element.asString.takeIf { it.isNotBlank() }
                                ?: return TaskParse.Bad("invalid spent recovery file key")
                        }
                        ?.let { keys ->
                            val extraAccountingClean = if (policyVersion == 4) {
                                // Allowed with zero Wi-Fi rebuilds only when no
                                // extra rebuilds were spent.
                                (wifiRebuildsUsed != 0 ||
                                    extraWifiRebuildsUsedValue == 0) &&
                                    keys.size <= minOf(files.size, 5000)
                            } else {
                                // Below policy 4 the extra rebuilds are a subset of the counted
                                // rebuilds, so they may not exceed wifiRebuildsUsed.
                                extraWifiRebuildsUsedValue <= wifiRebuildsUsed
                            }
                            if (!extraAccountingClean) {
                                return TaskParse.Bad("inconsistent recovery files")
                            }
                            keys
                        }
                        ?: return TaskParse.Bad("invalid spent recovery files")
                    // Each spent key stands for one Wi-Fi rebuild, basic or extra, so the list
                    // length must equal their sum, hold no duplicates and name only files of this
                    // task. For example, 2 basic plus 1 extra rebuilds need exactly 3 distinct
                    // keys.
                    if (
                        spentWifiFileKeys.size !=
                        extraWifiRebuildsUsedValue + wifiRebuildsUsed ||
                        spentWifiFileKeys.distinct() != spentWifiFileKeys ||
                        spentWifiFileKeys.any { key ->
                            files.none { it.key(deviceMac) == key }
                        }
                    ) {
                        return TaskParse.Bad("inconsistent recovery files")
                    }
                    Mr20WifiRecoveryBudget(
                        wifiRebuildsUsed = wifiRebuildsUsed,
                        bleFallbacksUsed = bleFallbacksUsed,
                        wifiRebuildSkipped = wifiRebuildSkipped,
                        policyVersion = policyVersion,
                        extraWifiRebuildsUsed = extraWifiRebuildsUsedValue,
                        spentWifiFileKeys = spentWifiFileKeys,
                        hotspotStallRebuildFileKey = hotspotStallRebuildFileKey,
                    )
                } else {
                    // Without a policy version the record is a basic ledger, and extension fields
                    // there would have no rule to check them against.
                    if (
                        wireMr20Recovery.extraWifiRebuildsUsed != null ||
                        wireMr20Recovery.spentWifiFileKeys != null
                    ) {
                        return TaskParse.Bad("recovery extensions without policy")
                    }
                    Mr20WifiRecoveryBudget(
                        wifiRebuildsUsed = wifiRebuildsUsed,
                        bleFallbacksUsed = bleFallbacksUsed,
                        wifiRebuildSkipped = wifiRebuildSkipped,
                    )
                }
            }
        // Unlike createdAtMs and updatedAtMs, completion time may be absent, as for a task that
        // has not finished.
        val completedAtMs = wire.completedAtMs
        // An unknown interruption reason is dropped to null rather than failing the task.
        val interruptionReason = wire.interruptionReason
            ?.takeIf { it.isNotBlank() }
            ?.let { raw -> ImportTaskInterruptionReason.values().firstOrNull { it.name == raw } }
        val automaticRecoveryAttempts = wire.automaticRecoveryAttempts
            ?.takeUnless(JsonElement::isJsonNull)
            ?.let { element ->
                val primitive = element.takeIf {
                    it.isJsonPrimitive && it.asJsonPrimitive.isNumber
                }
                // Any present but malformed value, such as a string, a fraction or a negative
                // number, is treated as 3, the cap, so a damaged record never grants more
                // automatic retries; values above 3 are clamped down and an absent or JSON null
                // field means 0.
                primitive?.asString
                    ?.takeIf { value -> value.matches(Regex("[0-9]+")) }
                    ?.toIntOrNull()
                    ?.coerceAtMost(3)
                    ?: 3
            }
            ?: 0
        val localDeletionConfirmation = wire.localDeletionConfirmation?.takeUnless { it.isBlank() }
        // An absent field reads as cloud processing; any other unknown mode fails the task.
        val localOnly = when (wire.importProcessing) {
            null, "CLOUD" -> false
            "LOCAL_ONLY" -> true
            else -> return TaskParse.Bad("task.bad importProcessing=${wire.importProcessing}")
        }
        return TaskParse.Ok(
            ImportTask(
                schemaVersion = schemaVersion,
                taskId = taskId,
                attemptId = attemptId,
                deviceType = deviceType,
                deviceMac = deviceMac,
                origin = origin,
                createdAtMs = createdAtMs,
                updatedAtMs = updatedAtMs,
                completedAtMs = completedAtMs,
                files = files,
                currentIndex = currentIndex,
                phase = phase,
                preReconcilePhase = preReconcilePhase,
                interruptionReason = interruptionReason,
                automaticRecoveryAttempts = automaticRecoveryAttempts,
                mr20WifiRecovery = mr20WifiRecovery,
                localOnly = localOnly,
                localDeletionConfirmation = localDeletionConfirmation,
            ),
        )
    }

}
