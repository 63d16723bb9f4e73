package com.bravavio.aiows.android.box.filesync

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive

class ImportTaskCodec {

    // Reads a 0/1 counter; anything else (non-number, other values) is treated as absent.
    private fun counter(element: JsonElement?): Int? =
        element
            ?.takeIf {
                // Accepts only the literal strings "0" and "1", so 2, -1 or 1.0 all come back null
                // rather than as a count.
                it.isJsonPrimitive && it.asJsonPrimitive.isNumber && it.asString in setOf("0", "1")
            }
            ?.asInt

    private fun FileWire.toDomain(): FileParse {
        // Required fields are checked in order and the first one missing decides the error
        // message.
        val fileDir = dir ?: return FileParse.Bad("missing dir")
        val fileName = name?.takeIf { it.isNotBlank() } ?: return FileParse.Bad("missing name")
        val fileRecordingId = recordingId?.takeIf { it.isNotBlank() }
            ?: return FileParse.Bad("missing recordingId")
        val fileDurationSec = durationSec ?: return FileParse.Bad("missing durationSec")
        // Matching is exact and case-sensitive; a blank or unknown state name is rejected.
        val fileState = enumOrNull<ImportFileState>(state) ?: return FileParse.Bad("bad state=$state")

        // A present manual selection id must be a JSON string, non-blank and at most 160
        // characters; a number or boolean is rejected rather than coerced.
        val manualId = manualSelectionId?.let { element ->
            if (!element.isJsonPrimitive || !element.asJsonPrimitive.isString) {
                return FileParse.Bad("manual selection must be a string")
            }
            element.asString.takeIf { it.isNotBlank() && it.length <= 160 }
                ?: return FileParse.Bad("bad manual selection identity")
        }
        // Each proof flag stays null when absent, so null (unknown) is kept distinct from false.
        val everStarted = hasEverStarted?.let { element ->
            if (!element.isJsonPrimitive || !element.asJsonPrimitive.isBoolean) {
                return FileParse.Bad("start proof must be a boolean")
            }
            element.asBoolean
        }
        val manualAccepted = manualSelectionAccepted?.let { element ->
            if (!element.isJsonPrimitive || !element.asJsonPrimitive.isBoolean) {
                return FileParse.Bad("manual admission proof must be a boolean")
            }
            element.asBoolean
        }
        val originalResume = requiresOriginalResume?.let { element ->
            if (!element.isJsonPrimitive || !element.asJsonPrimitive.isBoolean) {
                return FileParse.Bad("original-task hold must be a boolean")
            }
            element.asBoolean
        }

        // An accepted manual selection is only meaningful together with the request identity it
        // was accepted for.
        if (manualAccepted == true && manualId == null) {
            return FileParse.Bad("manual admission without request identity")
        }
        // A file proven never started must still be a plain waiting file with no transfer facts.
        if (everStarted == false && (
                fileState != ImportFileState.WAITING ||
                    authoritativeSizeBytes != null ||
                    localAudioPath != null ||
                    bleShortReadRecovery != null ||
                    acceptedLoss != null
                )
        ) {
            return FileParse.Bad("unstarted proof conflicts with transfer facts")
        }

        // A loss record must match the authoritative size exactly; when authoritativeSizeBytes is
        // null, a non-null declaredBytes fails. Unless it ends on the end marker, its source
        // duration must fit the file, e.g. durationSec 90 allows at most 90000 ms, and durationSec
        // 0 rejects it.
        acceptedLoss?.let { loss ->
            val valid = runCatching {
                loss.valid &&
                    loss.declaredBytes == authoritativeSizeBytes &&
                    (
                        loss.isEndMarkerCompletion ||
                            (fileDurationSec > 0 && loss.sourceDurationMilliseconds <= fileDurationSec * 1000L)
                        )
            }.getOrDefault(false)
            if (!valid) return FileParse.Bad("bad accepted playable loss")
        }
        bleShortReadRecovery?.let { recovery ->
            if (!runCatching { recovery.valid }.getOrDefault(false)) {
                return FileParse.Bad("bad BLE short-read recovery")
            }
        }

        // Negative or missing progress size falls back to the catalog size.
        val progress = progressSizeBytes?.takeIf { it >= 0L } ?: catalogSizeBytes

        return FileParse.Ok(
            ImportTaskFile(
                fileDir,
                fileRecordingId,
                fileName,
                recordingEpochMs,
                fileDurationSec,
                catalogSizeBytes,
                authoritativeSizeBytes,
                localAudioPath,
                fileState,
                bleShortReadRecovery,
                acceptedLoss,
                everStarted,
                manualId,
                manualAccepted,
                originalResume,
                progress,
            )
        )
    }

    private fun PendingReviewWire.toDomain(): ReviewParse {
        val reviewFileKey = fileKey?.takeIf { it.isNotBlank() } ?: return ReviewParse.Bad("missing fileKey")
        val reviewDeviceMac = deviceMac?.takeIf { it.isNotBlank() } ?: return ReviewParse.Bad("missing deviceMac")
        val reviewDir = dir ?: return ReviewParse.Bad("missing dir")
        val reviewRecordingId = recordingId?.takeIf { it.isNotBlank() }
            ?: return ReviewParse.Bad("missing recordingId")
        val reviewName = name?.takeIf { it.isNotBlank() } ?: return ReviewParse.Bad("missing name")
        val reviewDurationSec = durationSec ?: return ReviewParse.Bad("missing durationSec")
        val reviewMarkedAtMs = markedAtMs ?: return ReviewParse.Bad("missing markedAtMs")
        return ReviewParse.Ok(
            ImportTaskPendingReview(
                reviewFileKey,
                reviewDeviceMac,
                reviewDir,
                reviewRecordingId,
                reviewName,
                recordingEpochMs,
                reviewDurationSec,
                reviewMarkedAtMs,
            )
        )
    }

    /**
     * Returns null for a null, blank or unmatched name instead of throwing as valueOf would.
     */
    private inline fun <reified T : Enum<T>> enumOrNull(name: String?): T? =
        if (name.isNullOrBlank()) null else enumValues<T>().firstOrNull { it.name == name }

    private fun DeviceImportConnectionChoice.toWire(): ConnectionChoiceWire =
        ConnectionChoiceWire(
            scope.accountEpoch,
            scope.deviceType.name,
            scope.normalizedMac,
            sessionId,
            JsonPrimitive(endConfirmed),
            pause?.let { pause ->
                ConnectionPauseWire(
                    pause.requestId,
                    pause.acceptedAtMs,
                    pause.retainedTaskId,
                    pause.retainedStartedFileKeys.toList(),
                    pause.deferredFileKeys?.toList(),
                )
            },
            JsonPrimitive(queueVerified),
            provenNewFileKeys.toList(),
            lastAccepted?.let { accepted ->
                AcceptedManualWire(
                    JsonPrimitive(accepted.requestId),
                    JsonPrimitive(accepted.sessionId),
                    JsonPrimitive(accepted.fingerprint),
                    accepted.selectedCount,
                    accepted.acceptedAtMs,
                    accepted.transferTaskId?.let { taskId -> JsonPrimitive(taskId) },
                )
            },
        )
}
